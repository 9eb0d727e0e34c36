/*
 * Asks the platform media scanner to index one file as soon as the object is built, with no mime
 * type and no callback.
 */
package com.sytavo.boomerang.util

import android.content.Context
import android.media.MediaScannerConnection

import java.io.File

/**
 * Hands one new file to the media scanner, so galleries see it.
 */
class SingleMediaScanner(context: Context, file: File) {
    init {
        MediaScannerConnection.scanFile(context, arrayOf(file.absolutePath), null, null)
    }
}
