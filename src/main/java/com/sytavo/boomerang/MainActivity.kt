/*
 * Hosts the app's screens in one activity, makes the layout's toolbar the action bar, and lets a
 * screen hide or show that bar.
 */
package com.sytavo.boomerang

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The navigation graph in activity_main starts on IntroFragment.
        setContentView(R.layout.activity_main)
        // The toolbar from the layout becomes the bar that toolbarVisibility later shows and
        // hides.
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
    }

    /**
     * The cropping screen hides the toolbar while it shows and brings it back when it stops.
     */
    fun toolbarVisibility(visible: Boolean) {
        if (visible) supportActionBar?.show() else supportActionBar?.hide()
    }
}
