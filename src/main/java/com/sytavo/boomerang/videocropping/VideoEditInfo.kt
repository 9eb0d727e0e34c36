/*
 * A Serializable holder for an optional media path and a Long time, defaulting to null and 0.
 */
package com.sytavo.boomerang.videocropping

import java.io.Serializable

data class VideoEditInfo(var path : String? = null, var time : Long = 0): Serializable {

    override fun toString(): String {
        return "VideoEditInfo{" +
                "path='" + path + '\'' +
                ", time='" + time + '\'' +
                '}'
    }
}
