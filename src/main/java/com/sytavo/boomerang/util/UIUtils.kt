/*
 * Static helpers that read display metrics and strings through App's stored application, so they
 * need no Context passed in.
 */
package com.sytavo.boomerang.util

import com.sytavo.boomerang.App

/**
 * Screen sizes and strings from the application context that App keeps.
 */
class UIUtils {
  companion object {
    fun getScreenWidth(): Int = App.sApplication!!.resources.displayMetrics.widthPixels

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel: 12 dp at density 2.625 is 31.5,
     * and adding 0.5 gives 32.
     */
    fun dp2Px(dp: Int): Int = (dp * App.sApplication!!.resources.displayMetrics.density + 0.5f).toInt()

    fun getString(id: Int): String = App.sApplication!!.getString(id)
  }
}
