/*
 * Pads the two ends of the horizontal thumbnail list so its first and last items can line up under
 * the seek bar's edges.
 */
package com.sytavo.boomerang.videocropping

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

/**
 * Gives the first thumbnail `space` on its left and the last one `space` on its right, so the
 * strip's window lines up with the seek bar and scrollX is -space at rest.
 */
class VideoThumbSpacingItemDecoration(private val space: Int, private val thumbnailsCount: Int) :
    RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // A view that is being removed has no adapter position, so it matches neither end and gets
        // no offset.
        val position = parent.getChildAdapterPosition(view)
        if (position == 0) outRect.left = space
        // With a single thumbnail, position 0 is also the last one, so that item gets both
        // offsets.
        if (position == thumbnailsCount - 1) outRect.right = space
    }
}
