/*
 * Carries one optional string navigation argument, written to and read from a Bundle under the
 * same literal key by toBundle and fromBundle.
 */
package com.sytavo.boomerang.videocropping

import android.os.Bundle

import androidx.navigation.NavArgs

data class VideoCroppingFragmentArgs(
        val StringBundleArgumentOneName: String? = null
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("@string/bundle_argument_one_name", this.StringBundleArgumentOneName)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): VideoCroppingFragmentArgs {
            bundle.classLoader = VideoCroppingFragmentArgs::class.java.classLoader
            val __StringBundleArgumentOneName : String?
            if (bundle.containsKey("@string/bundle_argument_one_name")) {
                __StringBundleArgumentOneName = bundle.getString("@string/bundle_argument_one_name")
            } else {
                __StringBundleArgumentOneName = null
            }
            return VideoCroppingFragmentArgs(__StringBundleArgumentOneName)
        }
    }
}
