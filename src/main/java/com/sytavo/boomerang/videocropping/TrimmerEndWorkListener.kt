/*
 * Reports a trim's result: the output file with its new range, or an error.
 */
package com.sytavo.boomerang.videocropping

import java.io.File

interface TrimmerEndWorkListener {
    fun onEmptyFileError(error: Exception)
    fun onTrimEnds(file: File, newRange:RangesModel)
    fun onTrimError(error: Exception)
}
