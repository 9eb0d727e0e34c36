/*
 * Shows one Glide-loaded thumbnail per VideoEditInfo path in a RecyclerView, with each row forced
 * to the fixed width itemW. Entries arrive through addItemVideoInfo, which appends to the list and
 * announces only the new position.
 */
package com.sytavo.boomerang.videocropping

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.sytavo.boomerang.R

class TrimVideoAdapter(private val context: Context, val itemW: Int) : RecyclerView.Adapter<TrimVideoAdapter.VideoHolder>() {

    private val lists: MutableList<VideoEditInfo> = ArrayList()
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * Returns the backing list rather than a copy, so any change made to it outside
     * addItemVideoInfo is not announced to the RecyclerView.
     */
    fun getData(): List<VideoEditInfo> {
        return lists
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoHolder {
        val view: View = inflater.inflate(R.layout.video_thumb_item_layout, parent, false)
        return VideoHolder(view)
    }

    override fun onBindViewHolder(holder: VideoHolder, position: Int) {
        Log.d("hh", "onBindViewHolder $position")
        holder.bindData(position)
    }

    override fun getItemCount(): Int {
        return lists.size
    }

    inner class VideoHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val imageView: ImageView = itemView.findViewById(R.id.thumb)
        fun bindData(position: Int) {
            val info = lists[position]
            // Replaces the layout's width with itemW and reassigns the params so the view is
            // measured at that width.
            val layoutParams = imageView.layoutParams
            layoutParams.width = itemW
            imageView.layoutParams = layoutParams
            Glide.with(context)
                    .load(info.path)
                    .into(imageView)
        }
    }

    fun addItemVideoInfo(info: VideoEditInfo) {
        lists.add(info)
        // After the append, the new item sits at the last index; for example, the first add
        // notifies position 0.
        notifyItemInserted(lists.size - 1)
    }

}
