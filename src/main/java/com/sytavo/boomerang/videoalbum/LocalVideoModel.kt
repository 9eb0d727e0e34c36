package com.sytavo.boomerang.videoalbum

/**
 * One video file: its path and its duration in milliseconds.
 */
data class LocalVideoModel(var videoPath: String, var duration: Long)
