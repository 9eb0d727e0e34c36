/*
 * Grid adapter that shows one thumbnail and an optional duration label per local video, and
 * reports taps to a listener. The fragment supplies the data through setVideoList, which replaces
 * the whole list and redraws every row. Each inner holder then reads its item by position from
 * that shared list.
 */
package com.sytavo.boomerang.videoalbum

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.sytavo.boomerang.R
import com.sytavo.boomerang.util.Constant.Companion.GRID_LAYOUT_MANAGER_WIDTH
import com.sytavo.boomerang.util.UIUtils
import com.sytavo.boomerang.util.VideoUtil

class VideoListAdapter(private val context: Context, val itemClickListener: OnItemClickListener) :
    RecyclerView.Adapter<VideoListAdapter.VideoListHolder>() {
    private var inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Starts empty, so the item count is zero and no rows exist until setVideoList is called.
     */
    private var videosList: List<LocalVideoModel> = emptyList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoListHolder {
        val view = inflater.inflate(R.layout.item_video, parent, false)
        return VideoListHolder(view)
    }

    override fun onBindViewHolder(holder: VideoListHolder, position: Int) {
        holder.bindData(position)
    }

    override fun getItemCount(): Int {
        return videosList.size
    }

    internal fun setVideoList(videoList: List<LocalVideoModel>) {
        this.videosList = videoList
        // The whole list is rebound at once, since no per-item change information is available.
        notifyDataSetChanged()
    }

    inner class VideoListHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var videoImageView: ImageView = itemView.findViewById(R.id.videoImageView)
        private var videoDurationTextView: TextView = itemView.findViewById(R.id.videoDurationTextView)

        fun bindData(position: Int) {
            // The inner holder reads the adapter's current list directly; the position comes from
            // the RecyclerView and stays below getItemCount.
            val video: LocalVideoModel = videosList[position]
            video.let {
                Log.d("Gotcha","video: ${video.videoPath}")
                // Listeners are reset on every bind, so a recycled view reports the video it now
                // shows rather than an earlier one.
                itemView.setOnClickListener {
                    itemClickListener.onItemClicked(video)
                }

                itemView.setOnLongClickListener {
                    itemClickListener.onLongTapClicked(video)
                    // Returning true consumes the long press, so no ordinary click fires after it.
                    true
                }

                // square thumbnails, two per screen width
                val imageSize = UIUtils.getScreenWidth() / GRID_LAYOUT_MANAGER_WIDTH
                // For example, a 1080-pixel-wide screen divided into 2 columns gives a 540 by 540
                // image; integer division drops any remainder.
                val buffParams = videoImageView.layoutParams
                buffParams.width = imageSize
                buffParams.height = imageSize
                videoImageView.layoutParams = buffParams
                val path = VideoUtil.getVideoFilePath(video.videoPath)
                Glide.with(context)
                    .load(path)
                    .into(videoImageView)
                // Visibility is set in both branches because recycled views may still carry the
                // previous item's state. The value is divided by 1000 with integer division before
                // formatting, so 65500 becomes 65.
                val duration = video.duration
                if (duration != 0L){
                    videoDurationTextView.text = VideoUtil.convertSecondsToTime(duration / 1000)
                    videoDurationTextView.visibility = View.VISIBLE
                } else videoDurationTextView.visibility = View.GONE
            }
        }
    }

    /**
     * Implemented by the album fragment; the adapter calls it for both short and long presses on a
     * row.
     */
    interface OnItemClickListener {
        fun onItemClicked(video: LocalVideoModel)
        fun onLongTapClicked(video: LocalVideoModel)
    }
}
