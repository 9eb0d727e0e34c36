/*
 * Shows the intro screen that asks for storage write permission and moves on to the video album
 * once it is held. The check runs first, and if the permission is already granted it navigates
 * straight away. Otherwise the button sends the request. The result callback then either navigates
 * or, after a denial, may show an explanation dialog.
 */
package com.sytavo.boomerang.intro

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.navigation.fragment.findNavController

import com.sytavo.boomerang.R
import com.sytavo.boomerang.base.BaseFragment

import kotlin.reflect.KClass

class IntroFragment : BaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_intro, container, false)
    }

    /**
     * Lets a user who already granted storage access skip this screen without pressing the button.
     */
    override fun init() {
        checkPermissions()
    }

    override fun initView() {

        requireView().findViewById<Button>(R.id.permissionsButton)
            .setOnClickListener {
                makePermissionsRequest()
            }
    }

    private fun checkPermissions() {
        if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            showFragmentVideoAlbum()
        }
    }

    private fun makePermissionsRequest() {
        requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE)
    }

    /**
     * Only the request code sent by makePermissionsRequest is handled; any other code falls
     * through and nothing happens.
     */
    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE -> {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.isNotEmpty() && grantResults[0] ==
                            PackageManager.PERMISSION_GRANTED)) {
                    Log.i(TAG, "Permission has been granted by user")
                    showFragmentVideoAlbum()

                } else {
                    Log.i(TAG, "Permission has been denied by user")
                    // After a denial the dialog appears only when the system says a rationale
                    // should be shown; once the user has chosen not to be asked again, nothing is
                    // shown and the screen stays as it is.
                    if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        makeAlertDialog()
                    }
                }
                return
            }
        }
    }

    private fun makeAlertDialog(){
        // Built with create() so the title, message and a single neutral button that only
        // dismisses can be set before show().
        val alertDialog = AlertDialog.Builder(requireActivity()).create()
        alertDialog.setTitle(getString(R.string.permission_dialog_title))
        alertDialog.setMessage(getString(R.string.cant_read_and_write_files))
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok),
            DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() })
        alertDialog.show()
    }

    private fun showFragmentVideoAlbum() {
        // The action pops this screen, so back from the album leaves the app.
        findNavController().navigate(R.id.action_introFragment_to_videoAlbumFragment)
    }
    companion object {
        /**
         * Takes the simple name of the KClass type, and MyVideosFragment logs under this same tag.
         */
        val TAG = KClass::class.simpleName
        /**
         * Request code matched in onRequestPermissionsResult here and reused by MyVideosFragment
         * for its own request.
         */
        const val PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1
    }

}
