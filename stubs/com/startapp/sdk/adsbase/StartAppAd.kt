/*
 * Stand-in for the StartApp ad SDK, which no registry here serves: an ad service is not rebuilt,
 * so this accepts the app's calls and shows nothing.
 */
package com.startapp.sdk.adsbase

import android.content.Context

class StartAppAd {
    companion object {
        @JvmStatic
        fun showAd(context: Context) {
        }

        @JvmStatic
        fun onBackPressed(context: Context) {
        }
    }
}
