/*
 * Drives the cropping flow end to end under Robolectric. Each test starts the app with one 12 s
 * clip in the media store, opens that clip from the album, and then works the preview, the
 * thumbnail strip, the range bar and the buttons. The clip is a real MP4 built by the ffmpeg
 * command line, and ffprobe measures the files the app writes, so both tools must be on the path.
 * Decoder answers come from ShadowMediaMetadataRetriever, so frames and durations are only what
 * the setup registers.
 */
package com.sytavo.boomerang

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.VideoView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.sytavo.boomerang.util.VideoUtil
import com.sytavo.boomerang.videoalbum.MyVideosFragment
import com.sytavo.boomerang.videoalbum.VideoAlbumFragment
import com.sytavo.boomerang.videocropping.RangeSeekBar
import com.sytavo.boomerang.videocropping.RangesModel
import com.sytavo.boomerang.videocropping.TrimmerEndWorkListener
import com.sytavo.boomerang.videocropping.VideoCroppingFragment
import com.sytavo.boomerang.videocropping.VideoTrimmer

import java.io.File

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaScannerConnection
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CroppingTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity

    @Before
    fun startWithAClipOnTheDevice() {
        // The permission is granted up front, so startup goes straight to the album instead of
        // asking.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The media store lists the clip as 12_000 ms long.
        MediaStoreWith(clip.absolutePath to 12_000L).install()
        // What a device's decoder reports for the clip, and a frame for every second of it.
        decoderReports(clip.absolutePath, 12_000L)
        // The frame keys are in microseconds, matching ExtractFrameWorkThread's time * 1000. Its
        // 1_000 ms steps over 12 s land exactly on these 12 frames.
        for (second in 0L until 12L) {
            ShadowMediaMetadataRetriever.addFrame(clip.absolutePath, second * 1_000_000,
                Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888))
        }
        activity = startApp()
        openTheClip()
    }

    /** Taps the clip in the album, then runs the screen until it has loaded. */
    private fun openTheClip(loaded: () -> Boolean = { strip().adapter?.itemCount == 12 }) {
        val grid = activity.findViewById<RecyclerView>(R.id.videoAlbumRecyclerView)
        // The album fills asynchronously, so the test waits for its one item before clicking.
        idleUntil { grid.childCount == 1 }
        grid.getChildAt(0).performClick()
        // The default condition waits for all 12 thumbnails, one per second of the clip. A test
        // whose decoder reports nothing passes { true } instead.
        idleUntil(condition = loaded)
    }

    private fun strip() = activity.findViewById<RecyclerView>(R.id.videoThumbListView)
    /**
     * RangeSeekBar has no AttributeSet constructor, so it is added in code and found as the first
     * child of seekBarLayout rather than by id.
     */
    private fun seekBar() = activity.findViewById<ViewGroup>(R.id.seekBarLayout).getChildAt(0) as RangeSeekBar
    private fun videoPath() = shadowOf(activity.findViewById<VideoView>(R.id.videoView)).videoPath
    /**
     * Idling the main looper after the click lets posted work and fragment transactions finish
     * before anything is checked.
     */
    private fun click(id: Int) = activity.findViewById<View>(id).performClick().also { shadowOf(activity.mainLooper).idle() }
    /**
     * listFiles()!! fails the test if the saved-clips folder was never made.
     */
    private fun savedClips() = File(app.getExternalFilesDir(""), "BoomerangVideo").listFiles()!!.toList()

    private fun drag(view: View, fromX: Float, toX: Float, release: Boolean = true) {
        val time = SystemClock.uptimeMillis()
        // Every event shares one down time and uses y = 10, inside the bar. With release = false
        // the gesture stops after the move, like a finger still held down.
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to fromX, MotionEvent.ACTION_MOVE to toX, MotionEvent.ACTION_UP to toX)
                .take(if (release) 3 else 2)) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, 10f, 0))
        }
        shadowOf(activity.mainLooper).idle()
    }

    @Test
    fun croppingScreenPreviewsStripsAndTrimsTheChosenRange() {
        assertTrue(activity.currentScreen() is VideoCroppingFragment)
        assertFalse(activity.supportActionBar!!.isShowing)
        assertEquals(VideoUtil.getVideoFilePath(clip.absolutePath), videoPath())
        // The drags below show the bar spanning 0..10_000 ms of the 12 s clip, and the label
        // starts at that full selection.
        assertEquals("10 s", activity.findViewById<TextView>(R.id.videoDuration).text)
        // 12 s gives 12 thumbnails; the strip shows 10 of them at a time and scrolls.
        assertEquals(12, File(app.externalCacheDir, "thumbnails").listFiles()!!.size)
        assertTrue(strip().canScrollHorizontally(1))

        val bar = seekBar()
        // The drag starts 2 px inside the right edge, on the max thumb, and ends at mid-width; on
        // a 0..10_000 ms bar that is 5_000.
        drag(bar, bar.width - 2f, bar.width / 2f)
        assertEquals(0L, bar.selectedMinValue)
        assertEquals(5_000L, bar.selectedMaxValue)
        assertEquals("5 s", activity.findViewById<TextView>(R.id.videoDuration).text)
        // Releasing the thumb trims the selection into trimmed_file.mp4 in DCIM and previews that
        // file; ffprobe confirms it lasts about 5 s.
        val trimmed = File(app.getExternalFilesDir(Environment.DIRECTORY_DCIM), "trimmed_file.mp4")
        assertEquals(VideoUtil.getVideoFilePath(trimmed.absolutePath), videoPath())
        assertEquals(5.0, durationOf(trimmed), 0.1)

        // Dragging a thumb, or the strip, again seeks the whole video and no longer the trimmed clip.
        val preview = activity.findViewById<VideoView>(R.id.videoView)
        // Held at 0.8 of the width, the max thumb is at 8_000 ms, and the preview seeks to that
        // point.
        drag(bar, bar.width / 2f, bar.width * 0.8f, release = false)
        assertEquals(VideoUtil.getVideoFilePath(clip.absolutePath), videoPath())
        assertEquals(8_000, preview.currentPosition)
        // A zero-length drag releases the still-held max thumb, so the strip can take the next
        // gesture.
        drag(bar, bar.width * 0.8f, bar.width * 0.8f)
        // The strip is dragged left without release, which scrolls it and moves the preview away
        // from 0.
        drag(strip(), strip().width * 0.8f, strip().width * 0.5f, release = false)
        assertEquals(VideoUtil.getVideoFilePath(clip.absolutePath), videoPath())
        assertTrue(preview.currentPosition > 0)
    }

    @Test
    fun aClipWithoutLengthSizeOrRotationOpensAndLeaves() {
        // Back goes to the album first, so the clip can be reopened after the decoder is cleared.
        activity.onBackPressed()
        // The decoder now reports nothing for the clip.
        ShadowMediaMetadataRetriever.reset()
        shadowOf(activity.mainLooper).idle()
        // The decoder reports no length, so no thumbnails are expected and any state counts as
        // loaded.
        openTheClip { true }
        assertTrue(activity.currentScreen() is VideoCroppingFragment)
        activity.onBackPressed()
        shadowOf(activity.mainLooper).idle()
        assertTrue(activity.currentScreen() is VideoAlbumFragment)
    }

    @Test
    fun theThumbsKeepAtLeastThreeSecondsApart() {
        val bar = seekBar()
        // Max is dragged to x = 0, and the clamp stops it at 0 + 3_000.
        drag(bar, bar.width - 2f, 0f)
        assertEquals(3_000L, bar.selectedMaxValue)
        // Min is dragged to the right edge, and the clamp keeps it at or below 3_000 - 3_000 = 0.
        drag(bar, 2f, bar.width.toFloat())
        assertEquals(0L, bar.selectedMinValue)
        // A touch away from both thumbs is left to the strip.
        assertFalse(bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.width / 2f, 10f, 0)))
    }

    @Test
    fun saveWritesTheRangeForwardThenBackward() {
        val bar = seekBar()
        // Max is moved to 0.3 of the width, which gives a 0..3_000 ms selection.
        drag(bar, bar.width - 2f, bar.width * 0.3f)
        click(R.id.saveVideoButton)
        // Saving ends with a toast, so waiting for the toast waits for the encode.
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        val saved = savedClips().single()
        assertTrue(saved.name.matches(Regex("trimmed_file_\\d+\\.mp4")))
        assertEquals("Video saved to " + saved.parentFile, ShadowToast.getTextOfLatestToast())
        // 3 s played forward and then backward gives about 6 s; the 0.2 s tolerance absorbs small
        // encode differences.
        assertEquals(6.0, durationOf(saved), 0.2)
        // The saved file must also have been handed to the media scanner.
        assertTrue(saved.absolutePath in ShadowMediaScannerConnection.getSavedPaths())
    }

    @Test
    fun aSaveThatEndsAfterTheScreenIsRecreatedLeavesItRunning() {
        val uncaught = ArrayList<Throwable>()
        // Collects exceptions from any thread, including the encode's worker thread; such
        // exceptions would not fail the test by themselves.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught.add(e) }
        click(R.id.saveVideoButton)
        // The screen is rotated while the encode runs: its result must not reach the old, detached screen.
        activity.recreate()
        // ffprobe reading a duration shows the file is finished, not just created.
        idleUntil { savedClips().isNotEmpty() && runCatching { durationOf(savedClips().single()) }.isSuccess }
        val end = System.currentTimeMillis() + 1_000
        // One more second of idling gives any late callback the chance to reach the recreated
        // screen.
        idleUntil { System.currentTimeMillis() > end }
        // The handler is reset before asserting, so a failure doesn't leave it in place for later
        // tests.
        Thread.setDefaultUncaughtExceptionHandler(null)
        assertEquals(emptyList<Throwable>(), uncaught)
    }

    @Test
    fun shareSavesFirstThenOffersTheSameFile() {
        // The first share has to save the clip before it can offer it.
        click(R.id.shareVideoButton)
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        val saved = savedClips().single()
        assertSharedFile(saved, shadowOf(activity).nextStartedActivity)
        // A second share offers the same file again instead of writing another, as the final
        // folder check confirms.
        click(R.id.shareVideoButton)
        assertSharedFile(saved, shadowOf(activity).nextStartedActivity)
        assertEquals(listOf(saved), savedClips())
    }

    private fun assertSharedFile(file: File, chooser: Intent) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the send intent, and the shared file travels as that intent's
        // EXTRA_STREAM URI.
        val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.sytavo.boomerang.fileprovider", uri.authority)
        assertEquals(file.name, uri.lastPathSegment)
    }

    @Test
    fun trimFailuresReachTheirCallbacksAndAFailedEncodeSaysSo() {
        val heard = ArrayList<String>()
        val listener = object : TrimmerEndWorkListener {
            override fun onEmptyFileError(error: Exception) { heard.add("empty") }
            override fun onTrimEnds(file: File, newRange: RangesModel) { heard.add("ends") }
            override fun onTrimError(error: Exception) { heard.add("error") }
        }
        val range = RangesModel("trimmed_file", 0.0, 3.0)
        // missing.mp4 doesn't exist, so startTrim stops before FFmpeg and reports an empty file.
        VideoTrimmer(app, File(dir, "missing.mp4"), listener).startTrim(range)
        // Text is not video, so FFmpeg returns a failure code and onTrimError fires.
        VideoTrimmer(app, File(dir, "text.mp4").apply { writeText("not a video") }, listener).startTrim(range)
        // The list shows that each call reached exactly one callback and that neither reached
        // onTrimEnds.
        assertEquals(listOf("empty", "error"), heard)

        // The album folder can't be made: the encode fails.
        File(app.getExternalFilesDir(""), "BoomerangVideo").writeText("")
        click(R.id.saveVideoButton)
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Video saved failed!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun cancelOpenVideoAndBackReturnToTheAlbumAndTheFolderButtonOpensMyVideos() {
        // Each way out must land on the album with the toolbar shown again; the clip is then
        // reopened for the next round.
        for (leave in listOf({ click(R.id.cancelButton) }, { click(R.id.openVideoButton) }, { activity.onBackPressed() })) {
            leave()
            shadowOf(activity.mainLooper).idle()
            assertTrue(activity.currentScreen() is VideoAlbumFragment)
            assertTrue(activity.supportActionBar!!.isShowing)
            openTheClip()
        }
        click(R.id.openVideoFolderButton)
        assertTrue(activity.currentScreen() is MyVideosFragment)
        // Nothing was saved in this test, so getMyVideos finds no folder and My Videos lists
        // nothing.
        assertEquals(0, activity.findViewById<RecyclerView>(R.id.videoAlbumRecyclerView).adapter!!.itemCount)
    }

    @Test
    fun myVideosListsTheSavedClipsTapPlaysAndLongTapShares() {
        val folder = File(app.getExternalFilesDir(""), "BoomerangVideo").apply { mkdir() }
        val clips = listOf(6_000L, 4_000L).mapIndexed { i, duration ->
            clip.copyTo(File(folder, "trimmed_file_$i.mp4")).apply {
                // Lowering lastModified by index makes file 0 the newest, so it comes first in
                // getMyVideos' order.
                setLastModified(1_000_000L - i)
                // The durations come from registered metadata: 6_000 ms and 4_000 ms, shown as
                // 0:06 and 0:04.
                ShadowMediaMetadataRetriever.addMetadata(absolutePath, MediaMetadataRetriever.METADATA_KEY_DURATION, "$duration")
            }
        }
        click(R.id.openVideoFolderButton)
        val grid = activity.findViewById<RecyclerView>(R.id.videoAlbumRecyclerView)
        idleUntil { grid.childCount == 2 }
        assertEquals(2, (grid.layoutManager as GridLayoutManager).spanCount)
        assertEquals(listOf("0:06", "0:04"), (0..1).map { grid.getChildAt(it).findViewById<TextView>(R.id.videoDurationTextView).text })

        // A tap opens the clip for viewing through a content URI that carries read permission.
        grid.getChildAt(1).performClick()
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("video/mp4", view.type)
        assertEquals("com.sytavo.boomerang.fileprovider", view.data!!.authority)
        assertEquals(clips[1].name, view.data!!.lastPathSegment)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // A long tap shares the clip instead, through the same chooser the cropping screen uses.
        grid.getChildAt(0).performLongClick()
        assertSharedFile(clips[0], shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun myVideosAsksForPermissionAndShowsTheDialogOnDenial() {
        // The permission is denied with the rationale flag set, so the denial leads to the
        // explanatory dialog.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true)
        click(R.id.openVideoFolderButton)
        activity.answerPermission(false)
        assertDeniedDialogDismissesOnOk()
        // Without the permission, the grid never gets an adapter.
        assertEquals(null, activity.findViewById<RecyclerView>(R.id.videoAlbumRecyclerView).adapter)
    }

    companion object {
        /**
         * One temp folder serves every test in the class, and the clip is made once, when the
         * companion loads.
         */
        private val dir = createTempDir("clips")
        /** A real 12 s clip, made once by Debian's ffmpeg. */
        val clip: File = File(dir, "clip.mp4").also {
            val ffmpeg = ProcessBuilder("ffmpeg", "-y", "-f", "lavfi", "-i", "testsrc=duration=12:size=320x240:rate=25",
                "-pix_fmt", "yuv420p", "-c:v", "libx264", "-preset", "ultrafast", it.absolutePath).redirectErrorStream(true).start()
            // Reading all the merged output drains the pipe, so ffmpeg cannot block on a full
            // buffer before waitFor returns.
            ffmpeg.inputStream.readBytes()
            // check throws if ffmpeg fails, so the tests fail early instead of running without a
            // usable clip.
            check(ffmpeg.waitFor() == 0)
        }

        fun durationOf(file: File): Double {
            val ffprobe = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0",
                file.absolutePath).start()
            // With csv=p=0, ffprobe prints only the duration in seconds, which is parsed as a
            // Double.
            return ffprobe.inputStream.bufferedReader().readText().trim().toDouble()
        }
    }
}
