/*
 * Holds shared names and sizes for the trimmed video folder and album grid.
 */
package com.sytavo.boomerang.util

class Constant {
  companion object {
    const val TRIMMED_FILE_EXTENSION = ".mp4"
    const val TRIMMED_FILE_NAME = "trimmed_file"
    const val TRIMMED_VIDEO_FILES_FOLDER_NAME = "BoomerangVideo"
    const val GRID_LAYOUT_MANAGER_WIDTH = 2
  }
}
