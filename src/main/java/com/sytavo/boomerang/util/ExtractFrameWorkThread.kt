/*
 * Fills a thumbnail strip in the background. The thread decodes frames of one video at even steps,
 * writes each frame as a JPEG, and posts that file's path and time to a Handler. The caller starts
 * the thread, reads messages whose what is 0, and may call stopExtract to end the run early.
 */
package com.sytavo.boomerang.util

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Handler

import com.sytavo.boomerang.videocropping.VideoEditInfo

import java.io.File
import java.io.FileOutputStream

/**
 * Takes thumbnailsCount frames spread evenly over startPosition..endPosition (ms), scales each to
 * extractW x extractH, saves it under outDir and posts it as Message(what = 0, obj = VideoEditInfo).
 */
class ExtractFrameWorkThread(
    private val extractW: Int,
    private val extractH: Int,
    private val mHandler: Handler,
    private val videoPath: String?,
    private val outDir: String?,
    private val startPosition: Long,
    private val endPosition: Long,
    private val thumbnailsCount: Int
) : Thread() {

    @Volatile
    private var isStopped = false

    override fun run() {
        val retriever = MediaMetadataRetriever()
        retriever.setDataSource(videoPath)
        // Example: 0..12_000 ms with 12 thumbnails gives 1_000 ms steps, so frames are taken at 0,
        // 1_000 … 11_000; the end time itself is never taken.
        val interval = (endPosition - startPosition) / thumbnailsCount
        // One prefix is shared by every file of a run, so a later run writes different names
        // rather than this run's.
        val prefix = System.currentTimeMillis()
        for (i in 0 until thumbnailsCount) {
            if (isStopped) break
            val time = startPosition + i * interval
            // getFrameAtTime takes microseconds, hence * 1000, and OPTION_CLOSEST_SYNC takes the
            // nearest key frame. A null frame skips its index, so fewer than thumbnailsCount
            // messages can arrive.
            val frame = retriever.getFrameAtTime(time * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC) ?: continue
            val thumb = Bitmap.createScaledBitmap(frame, extractW, extractH, false)
            val file = File(outDir, "${prefix}_$i.jpg")
            FileOutputStream(file).use { thumb.compress(Bitmap.CompressFormat.JPEG, 80, it) }
            mHandler.sendMessage(mHandler.obtainMessage(0, VideoEditInfo(file.absolutePath, time)))
        }
        retriever.release()
    }

    /**
     * The flag is read only before each frame, so the frame in progress is still written and
     * posted.
     */
    fun stopExtract() {
        isStopped = true
    }
}
