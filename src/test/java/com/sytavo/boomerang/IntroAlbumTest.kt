/*
 * Covers the path from launch to the album. With storage permission held, the app opens straight
 * on the device's videos. Without it, the intro asks for the permission, and a denial shows a
 * dialog both on the intro and in the album. The duration-label format is pinned as well.
 */
package com.sytavo.boomerang

import android.Manifest
import android.view.View
import android.widget.TextView
import android.widget.VideoView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.sytavo.boomerang.intro.IntroFragment
import com.sytavo.boomerang.util.VideoUtil
import com.sytavo.boomerang.videoalbum.VideoAlbumFragment
import com.sytavo.boomerang.videocropping.VideoCroppingFragment

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IntroAlbumTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun heldPermissionGoesStraightToTheAlbumOfTheDevicesVideos() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The media store holds two entries: a 65.5 s video and one reporting 0 ms.
        MediaStoreWith("/sdcard/DCIM/long.mp4" to 65_500L, "/sdcard/DCIM/empty.mp4" to 0L).install()
        decoderReports("/sdcard/DCIM/long.mp4", 65_500L)
        val activity = startApp()
        assertTrue(activity.currentScreen() is VideoAlbumFragment)
        val grid = activity.findViewById<RecyclerView>(R.id.videoAlbumRecyclerView)
        idleUntil { grid.childCount == 2 }
        assertEquals(2, (grid.layoutManager as GridLayoutManager).spanCount)
        val labels = (0..1).map { grid.getChildAt(it).findViewById<TextView>(R.id.videoDurationTextView) }
        // 65_500 ms is shown in whole seconds, 65 s, which convertSecondsToTime formats as 1:05.
        assertEquals("1:05", labels[0].text)
        assertEquals(View.VISIBLE, labels[0].visibility)
        // A zero duration hides the label instead of showing 0:00.
        assertEquals(View.GONE, labels[1].visibility)

        grid.getChildAt(0).performClick()
        shadowOf(activity.mainLooper).idle()
        assertTrue(activity.currentScreen() is VideoCroppingFragment)
        assertEquals("file:///sdcard/DCIM/long.mp4", shadowOf(activity.findViewById<VideoView>(R.id.videoView)).videoPath)
    }

    @Test
    fun backFromTheAlbumLeavesTheApp() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = startApp()
        // Back on the album finishes the activity instead of returning to the intro.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun deniedPermissionShowsTheDialogOnTheIntroAndInTheAlbum() {
        // No permission is granted in this test, so the intro stays and shows its button.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        var activity = controller.get()
        activity.findViewById<View>(R.id.permissionsButton).performClick()
        // The button asks for exactly one permission, WRITE_EXTERNAL_STORAGE.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        activity.answerPermission(false)
        assertDeniedDialogDismissesOnOk()
        // After the dialog is dismissed, the app stays on the intro.
        assertTrue(activity.currentScreen() is IntroFragment)

        // Granted in the dialog but not yet held by the device: the album asks for itself.
        activity.findViewById<View>(R.id.permissionsButton).performClick()
        activity.answerPermission(true)
        assertTrue(activity.currentScreen() is VideoAlbumFragment)
        // The album's own request is denied, so it shows the dialog and builds no adapter.
        activity.answerPermission(false)
        assertDeniedDialogDismissesOnOk()
        assertEquals(null, activity.findViewById<RecyclerView>(R.id.videoAlbumRecyclerView).adapter)

        // Turning the phone rebuilds the album's view, and it asks again.
        activity = controller.recreate().get()
        MediaStoreWith("/sdcard/a.mp4" to 1_000L).install()
        // This time the device holds the permission and the answer is yes, so the album loads its
        // single store entry.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        activity.answerPermission(true)
        val grid = activity.findViewById<RecyclerView>(R.id.videoAlbumRecyclerView)
        idleUntil { grid.adapter?.itemCount == 1 }
    }

    @Test
    fun durationLabelsGrowToHours() {
        // Seconds are always padded to two digits (9 gives 0:09), and an hour part appears only
        // from 3600 s on.
        assertEquals("0:00", VideoUtil.convertSecondsToTime(0))
        assertEquals("0:09", VideoUtil.convertSecondsToTime(9))
        assertEquals("10:00", VideoUtil.convertSecondsToTime(600))
        assertEquals("1:01:05", VideoUtil.convertSecondsToTime(3665))
    }
}
