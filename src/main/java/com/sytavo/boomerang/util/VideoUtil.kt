/*
 * Gathers videos for the album screens, either from the media store or from the app's saved-clips
 * folder, and formats their durations and paths for display. The store query is an Rx Observable
 * that runs on an IO thread. The folder scan runs on the caller's thread and opens every file to
 * read its length.
 */
package com.sytavo.boomerang.util

import android.content.Context
import android.media.MediaMetadataRetriever
import android.provider.MediaStore

import com.sytavo.boomerang.videoalbum.LocalVideoModel

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.util.Locale

class VideoUtil {
  companion object {
    /**
     * The device's videos from the media store, newest first, read off the main thread and
     * delivered on it.
     */
    fun getLocalVideoFiles(context: Context): Observable<ArrayList<LocalVideoModel>> {
      // fromCallable runs the query on subscription on Schedulers.io() and delivers the list on
      // the main thread; a null cursor yields an empty list.
      return Observable.fromCallable {
        val videos = ArrayList<LocalVideoModel>()
        context.contentResolver.query(
          MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
          arrayOf(MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION),
          null, null, MediaStore.Video.Media.DATE_ADDED + " DESC"
        )?.use { cursor ->
          while (cursor.moveToNext()) {
            // The columns come back in projection order: index 0 is the file path and index 1 is
            // the duration in ms.
            videos.add(LocalVideoModel(cursor.getString(0), cursor.getLong(1)))
          }
        }
        videos
      }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * The clips saved in the folder, newest first, with their durations read from the files.
     */
    fun getMyVideos(context: Context, folderPath: String): List<LocalVideoModel> {
      // listFiles gives null when the folder is missing or isn't a directory, and that case yields
      // an empty list.
      val files = File(folderPath).listFiles { file -> file.name.endsWith(Constant.TRIMMED_FILE_EXTENSION) }
        ?: return emptyList()
      return files.sortedByDescending { it.lastModified() }.map { file ->
        val retriever = MediaMetadataRetriever()
        // A file the decoder can't open gets duration 0 instead of failing the whole list; the
        // retriever is released on every path.
        val duration = try {
          retriever.setDataSource(file.absolutePath)
          retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong() ?: 0L
        } catch (e: RuntimeException) {
          0L
        } finally {
          retriever.release()
        }
        LocalVideoModel(file.absolutePath, duration)
      }
    }

    fun getVideoFilePath(path: String): String = "file://$path"

    /**
     * m:ss under an hour, h:mm:ss from an hour on.
     */
    fun convertSecondsToTime(seconds: Long): String {
      // Example: 3665 s is 1 hour, and the 65 s left are 1 minute and 5 seconds, giving 1:01:05;
      // 600 s has no hours and gives 10:00.
      val hours = seconds / 3600
      val minutes = seconds % 3600 / 60
      val secs = seconds % 60
      return if (hours > 0) String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs)
      else String.format(Locale.US, "%d:%02d", minutes, secs)
    }

    /**
     * Where the cropping screen's strip thumbnails are written.
     */
    fun getSaveEditThumbnailDir(context: Context): String {
      // externalCacheDir is the app's own external cache, and mkdirs also creates any missing
      // parents.
      val dir = File(context.externalCacheDir, "thumbnails")
      if (!dir.exists()) dir.mkdirs()
      return dir.absolutePath
    }
  }
}
