/*
 * Letterboxes a video inside its slot. setVideoSize stores the clip's pixel size and requests a
 * new layout. onMeasure then shrinks one side of the space it is given so the view keeps the
 * clip's aspect ratio.
 */
package com.sytavo.boomerang.videocropping

import android.content.Context
import android.util.AttributeSet
import android.widget.VideoView

/**
 * A VideoView that keeps the clip's shape: it measures to the largest size of the clip's aspect
 * ratio that fits the space it is given.
 */
class CroppingVideoView(context: Context, attrs: AttributeSet?) : VideoView(context, attrs) {
    private var mVideoWidth = 0
    private var mVideoHeight = 0

    fun setVideoSize(width: Int, height: Int) {
        mVideoWidth = width
        mVideoHeight = height
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var width = getDefaultSize(mVideoWidth, widthMeasureSpec)
        var height = getDefaultSize(mVideoHeight, heightMeasureSpec)
        // Until setVideoSize supplies a nonzero size, the view keeps the default size from the
        // measure specs.
        if (mVideoWidth > 0 && mVideoHeight > 0) {
            // Cross-multiplying compares the two aspect ratios without division. Example: a
            // 1920x1080 clip in a 1080x1080 slot gives 1920*1080 > 1080*1080, so the height
            // becomes 1080*1080/1920 = 607.
            if (mVideoWidth * height > width * mVideoHeight) {
                height = width * mVideoHeight / mVideoWidth
            } else {
                width = height * mVideoWidth / mVideoHeight
            }
        }
        setMeasuredDimension(width, height)
    }
}
