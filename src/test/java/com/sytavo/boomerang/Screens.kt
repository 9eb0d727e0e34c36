/*
 * Helpers that the Robolectric tests share: startApp builds MainActivity through its full
 * lifecycle after emptying FileProvider's static root cache, and the other functions then read or
 * drive that activity. currentScreen looks inside the nav host for the fragment in front,
 * shownTexts gathers the visible text, and answerPermission feeds a permission answer back into
 * Activity. MediaStoreWith answers media queries only once install has registered it, and
 * decoderReports sets what the metadata retriever returns for a path, so both belong before the
 * screen that reads them. idleUntil keeps main-thread callbacks running while background work
 * finishes.
 */
package com.sytavo.boomerang

import android.app.Activity
import android.app.Dialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.database.MatrixCursor
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** Test helpers: the app started as Android starts it, and what its screen holds. */
fun startApp(): MainActivity {
    // FileProvider keeps its roots in a static map, and each test has its own storage dirs.
    ReflectionHelpers.getStaticField<MutableMap<*, *>>(FileProvider::class.java, "sCache").clear()
    // setup() takes the activity through create, start, post-create, resume and visible, so the
    // first fragment is already in place when get() returns.
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/**
 * The !! makes a layout without R.id.navHostFragment throw, while null still comes back when the
 * nav host has no primary fragment.
 */
fun MainActivity.currentScreen(): Fragment? =
    supportFragmentManager.findFragmentById(R.id.navHostFragment)!!.childFragmentManager.primaryNavigationFragment

/** Runs the main looper until the condition holds, while background threads do their work. */
fun idleUntil(timeoutMs: Long = 60_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        // The condition is checked after each idle, so one already true returns after a single
        // pass with no sleep; with the default 60_000 ms, check throws IllegalStateException
        // "timed out" once a minute passes with it still false, and the 20 ms sleep gives other
        // threads time between passes.
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/**
 * Walks the tree depth first in child order; a hidden view drops its whole subtree because isShown
 * is false under any hidden ancestor, empty TextViews are skipped, and Button labels count because
 * Button is a TextView.
 */
fun shownTexts(view: View): List<String> = when {
    !view.isShown -> emptyList()
    view is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
    view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
    else -> emptyList()
}

/** The device's media store, holding the given videos as (path, duration in ms) rows. */
class MediaStoreWith(private vararg val videos: Pair<String, Long>) : ContentProvider() {
    override fun onCreate() = true
    /**
     * Every query returns all rows whatever the uri, projection, selection or order, always with
     * just the DATA and DURATION columns; MediaStoreWith("/a.mp4" to 3000L) yields one row
     * ("/a.mp4", 3000).
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(arrayOf(MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION))
            .apply { videos.forEach { addRow(arrayOf(it.first, it.second)) } }
    override fun getType(uri: Uri): String? = null
    /**
     * Writes change nothing: insert gives null, and delete and update report 0 rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    fun install() {
        // attachInfo gives the provider the application context and the media store authority, and
        // registerProviderInternal then routes the test ContentResolver's queries for that
        // authority here.
        attachInfo(RuntimeEnvironment.getApplication(), ProviderInfo().apply { authority = MediaStore.AUTHORITY })
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, this)
    }
}

/** Answers the activity's last permission request as the user would, through Activity's own dispatch. */
fun MainActivity.answerPermission(granted: Boolean) {
    val request = shadowOf(this).lastRequestedPermission
    // The results array always holds a single entry, granted or denied.
    val answer = Intent()
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
            intArrayOf(if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED))
    // dispatchRequestPermissionsResult is not public, so it is reached by reflection; it passes
    // the answer on the way Activity does for a real answer.
    ReflectionHelpers.callInstanceMethod<Unit>(Activity::class.java, this, "dispatchRequestPermissionsResult",
        ClassParameter.from(Int::class.java, request.requestCode), ClassParameter.from(Intent::class.java, answer))
    // Idling runs whatever the answer posted, such as a dialog or navigation, before the caller
    // asserts.
    shadowOf(Looper.getMainLooper()).idle()
}

/** The denial dialog shows its title, message and OK, and OK dismisses it. */
fun assertDeniedDialogDismissesOnOk() {
    val app = RuntimeEnvironment.getApplication()
    // Takes the newest dialog, so no other dialog may have been shown since the denial; the cast
    // fails unless it is an appcompat AlertDialog.
    val dialog = ShadowDialog.getLatestDialog() as AlertDialog
    assertTrue(dialog.isShowing)
    assertEquals(app.getString(R.string.permission_dialog_title),
        dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
    assertEquals(app.getString(R.string.cant_read_and_write_files),
        dialog.findViewById<TextView>(android.R.id.message)!!.text)
    // The neutral button is the dialog's OK.
    dialog.getButton(Dialog.BUTTON_NEUTRAL).performClick()
    shadowOf(app.mainLooper).idle()
    assertFalse(dialog.isShowing)
}

/** What a device's decoder reports for a 320x240 clip of that length. */
fun decoderReports(path: String, durationMs: Long) {
    // Each key is stored for this exact path in Robolectric's retriever shadow, so a
    // MediaMetadataRetriever given that path returns these values as strings.
    for ((key, value) in mapOf(MediaMetadataRetriever.METADATA_KEY_DURATION to "$durationMs",
            MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH to "320",
            MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT to "240",
            MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION to "0")) {
        ShadowMediaMetadataRetriever.addMetadata(path, key, value)
    }
}
