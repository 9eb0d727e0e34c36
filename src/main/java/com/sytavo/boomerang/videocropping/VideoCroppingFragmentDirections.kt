/*
 * Builds the argument-free NavDirections for the action id leading to the my-videos fragment; the
 * class itself cannot be instantiated.
 */
package com.sytavo.boomerang.videocropping

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import com.sytavo.boomerang.R

class VideoCroppingFragmentDirections private constructor() {
    companion object {
        fun actionVideoCroppingFragmentToMyVideosFragment(): NavDirections = ActionOnlyNavDirections(R.id.action_videoCroppingFragment_to_myVideosFragment)
    }
}
