/*
 * Builds the navigation action from the album to the cropping screen, carrying one optional
 * string. The companion factory wraps the value in a private NavDirections, whose getArguments
 * copies it into a fresh Bundle under a fixed literal key.
 */
package com.sytavo.boomerang.videoalbum

import android.os.Bundle
import androidx.navigation.NavDirections
import com.sytavo.boomerang.R

class VideoAlbumFragmentDirections private constructor() {
  private data class ActionVideoAlbumFragmentToVideoCroppingFragment(
    val StringBundleArgumentOneName: String? = null
  ) : NavDirections {
    override fun getActionId(): Int =
        R.id.action_videoAlbumFragment_to_videoCroppingFragment

    override fun getArguments(): Bundle {
      val result = Bundle()
      // A null value is still written, so the key is always present.
      result.putString("@string/bundle_argument_one_name", this.StringBundleArgumentOneName)
      return result
    }
  }

  companion object {
    fun actionVideoAlbumFragmentToVideoCroppingFragment(stringBundleArgumentOneName: String? =
        null): NavDirections = ActionVideoAlbumFragmentToVideoCroppingFragment(stringBundleArgumentOneName)
  }
}
