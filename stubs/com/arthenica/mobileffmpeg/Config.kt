/*
 * Stand-in for mobile-ffmpeg's Config, which no registry here serves: the return codes, the log
 * tag, and the output of the last command that FFmpeg.execute ran.
 */
package com.arthenica.mobileffmpeg

import android.util.Log

class Config {
    companion object {
        const val RETURN_CODE_SUCCESS = 0
        /** ffmpeg's exit code when it is interrupted. */
        const val RETURN_CODE_CANCEL = 255
        const val TAG = "mobile-ffmpeg"

        @Volatile
        internal var lastCommandOutput = ""

        @JvmStatic
        fun printLastCommandOutput(logPriority: Int) {
            Log.println(logPriority, TAG, lastCommandOutput)
        }
    }
}
