/*
 * Starts the app fresh and checks its first screen: the application object is stored in
 * App.sApplication, the toolbar shows, the intro fragment is in front, and the only visible texts,
 * in view order, are the title and the permissions button label.
 */
package com.sytavo.boomerang

import android.widget.Button

import com.sytavo.boomerang.intro.IntroFragment

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun appStartsOnTheIntroScreenUnderItsToolbar() {
        val activity = startApp()

        assertEquals(activity.applicationContext, App.sApplication)
        assertTrue(activity.supportActionBar!!.isShowing)
        assertTrue(activity.currentScreen() is IntroFragment)
        assertTrue(activity.findViewById<Button>(R.id.permissionsButton).isShown)
        val texts = shownTexts(activity.window.decorView)
        assertEquals(listOf("Boomerang", "Allow access to videos"), texts)
        println("First screen: $texts")
    }
}
