/*
 * Shows the device's local videos in a grid once write-external-storage permission is held, and
 * opens the cropping screen for a tapped video. onViewCreated checks the permission. If it is
 * granted, the fragment builds the adapter and then loads the data. Otherwise it asks for it, and
 * onRequestPermissionsResult repeats the same two steps when the user grants it. Loaded lists flow
 * from VideoUtil's observable into localVideoModel and then the adapter, and taps come back
 * through the OnItemClickListener callbacks.
 */
package com.sytavo.boomerang.videoalbum

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.sytavo.boomerang.R
import com.sytavo.boomerang.intro.IntroFragment
import com.sytavo.boomerang.util.Constant.Companion.GRID_LAYOUT_MANAGER_WIDTH
import com.sytavo.boomerang.util.VideoUtil
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import kotlin.reflect.KClass

class VideoAlbumFragment : Fragment(), VideoListAdapter.OnItemClickListener {
    companion object {
        val TAG = KClass::class.simpleName
    }

    /**
     * Assigned only in initAdaptor; reading it earlier throws
     * UninitializedPropertyAccessException, so initData must never run first.
     */
    private lateinit var adapter: VideoListAdapter
    /**
     * Holds the last list the video observable emitted; it stays empty until the first emission.
     */
    private var localVideoModel: List<LocalVideoModel> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The retained instance keeps fields such as localVideoModel across activity recreation,
        // but the view is still rebuilt, so onViewCreated runs again each time.
        setRetainInstance(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_video_album, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs on every new view, so each view creation rebuilds the adapter and reloads the video
        // list.
        checkPermissions()
    }

    override fun onItemClicked(video: LocalVideoModel) {
        showVideoCroppingFragmentWithVideo(video)
    }

    override fun onLongTapClicked(video: LocalVideoModel) {

    }

    private fun checkPermissions() {
        if (ContextCompat.checkSelfPermission(
                requireActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            == PackageManager.PERMISSION_GRANTED
        ) {
            // The adapter is created before loading because onNext hands the list straight to
            // adapter.setVideoList.
            initAdaptor()
            initData()
        } else {
            makePermissionsRequest()
        }
    }

    private fun makePermissionsRequest() {
        // The request code must match the branch in onRequestPermissionsResult, or the grant is
        // ignored and the grid never loads.
        requestPermissions(
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            IntroFragment.PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE
        )
    }

    fun initData() {
        // Each emitted list replaces the stored list and is pushed to the adapter. An error is
        // only printed, so the grid keeps whatever it showed before.
        VideoUtil.getLocalVideoFiles(requireActivity()).subscribe(object : Observer<ArrayList<LocalVideoModel>> {
            override fun onSubscribe(d: Disposable) {
            }

            override fun onNext(localVideoModels: ArrayList<LocalVideoModel>) {
                localVideoModel = localVideoModels
                adapter.setVideoList(localVideoModel)
            }

            override fun onError(e: Throwable) {
                e.printStackTrace()
            }

            override fun onComplete() {
            }
        })
    }

    private fun initAdaptor() {
        adapter = VideoListAdapter(requireActivity(), this)
        requireView().findViewById<RecyclerView>(R.id.videoAlbumRecyclerView).adapter = adapter
        // two columns in the album grid
        requireView().findViewById<RecyclerView>(R.id.videoAlbumRecyclerView).layoutManager =
            GridLayoutManager(requireActivity(), GRID_LAYOUT_MANAGER_WIDTH)
    }

    private fun showVideoCroppingFragmentWithVideo(video: LocalVideoModel) {

        // The bundle key is the text of the string resource and the value is the tapped video's
        // path; the cropping destination has to read the same key.
        val bundle =
            bundleOf(resources.getString(R.string.bundle_argument_one_name) to video.videoPath)
        findNavController().navigate(
            R.id.action_videoAlbumFragment_to_videoCroppingFragment,
            bundle
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            IntroFragment.PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE -> {
                // An empty result array counts as a denial. Only the first entry is checked
                // because exactly one permission was requested.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i(IntroFragment.TAG, "Permission has been granted by user")
                    initAdaptor()
                    initData()
                } else {
                    Log.i(IntroFragment.TAG, "Permission has been denied by user")
                    // The explanation dialog appears only while the system still offers a
                    // rationale; otherwise a denial leaves the grid empty with no message.
                    if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        makeAlertDialog()
                    }
                }
            }
        }
    }

    private fun makeAlertDialog() {
        // The single neutral OK button only dismisses the dialog; it does not ask for the
        // permission again.
        val alertDialog = AlertDialog.Builder(requireActivity()).create()
        alertDialog.setTitle(getString(R.string.permission_dialog_title))
        alertDialog.setMessage(getString(R.string.cant_read_and_write_files))
        alertDialog.setButton(
            AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok)
        ) { dialog, which -> dialog.dismiss() }
        alertDialog.show()
    }
}
