/*
 * Runs one FFmpeg re-encode that copies a time range of a file into a new MP4 and reports how it
 * ended through TrimmerEndWorkListener. Exactly one listener method is called on each call.
 * startTrim blocks its calling thread for the whole encode.
 */
package com.sytavo.boomerang.videocropping

import android.content.Context
import android.os.Environment

import com.arthenica.mobileffmpeg.Config
import com.arthenica.mobileffmpeg.FFmpeg
import com.sytavo.boomerang.util.Constant

import java.io.File

/**
 * Cuts startTime..endTime (seconds) of the source into <name>.mp4 under the DCIM external files
 * dir. startTrim returns once the cut is written, and the listener hears how it ended; an earlier
 * cut is removed first, so one that fails is not taken for this one.
 */
class VideoTrimmer(
    private val context: Context,
    private val src: File,
    private val listener: TrimmerEndWorkListener
) {
    fun startTrim(range: RangesModel) {
        val dest = File(
            context.getExternalFilesDir(Environment.DIRECTORY_DCIM),
            range.name + Constant.TRIMMED_FILE_EXTENSION
        )
        // The return value is ignored, so it doesn't matter whether an earlier file existed.
        dest.delete()
        // A missing or zero-byte source never reaches FFmpeg. A non-empty file that isn't video
        // does reach it, and ends in onTrimError.
        if (!src.exists() || src.length() == 0L) {
            listener.onEmptyFileError(IllegalArgumentException("No video at ${src.absolutePath}"))
            return
        }
        // The source is quoted: a video of the user's may have spaces in its path.
        val command = "-y -i \"" + src.absolutePath + "\" -ss " + range.startTime + " -to " + range.endTime +
                " -vcodec libx264 -preset ultrafast " + dest.absolutePath
        // -y overwrites without prompting. Placed after -i, -ss and -to select the output range,
        // which libx264 re-encodes.
        val rc = FFmpeg.execute(command)
        // Any other return code goes to onTrimError, with the code in the message.
        if (rc == Config.RETURN_CODE_SUCCESS) {
            listener.onTrimEnds(dest, range)
        } else {
            listener.onTrimError(RuntimeException("Trimming failed with rc=$rc"))
        }
    }
}
