/*
 * Wraps one MediaMetadataRetriever that is opened on the path at construction, so metadata reads
 * need no reopening until release().
 */
package com.sytavo.boomerang.util

import android.media.MediaMetadataRetriever

/**
 * Reads a video's metadata; release() frees the retriever once the screen is done with it.
 */
class ExtractVideoInfoUtil(path: String?) {
    private val mMetadataRetriever = MediaMetadataRetriever()

    init {
        // If the path can't be opened, setDataSource throws and construction fails.
        mMetadataRetriever.setDataSource(path)
    }

    /**
     * The length in milliseconds, as the text the decoder reports.
     */
    val videoLength: String
        get() = mMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!

    fun release() {
        mMetadataRetriever.release()
    }
}
