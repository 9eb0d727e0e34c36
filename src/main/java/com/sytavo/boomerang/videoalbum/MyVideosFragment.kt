/*
 * Lists the videos in the app's trimmed video folder in a grid, opening one on tap and sharing it
 * on long press. When its view is created it checks storage write permission. If the permission is
 * granted it builds the adapter and loads the list. Otherwise it requests the permission and
 * repeats that setup from the result callback. Both item actions turn the file path into a content
 * URI through the app's FileProvider so another app can read the file.
 */
package com.sytavo.boomerang.videoalbum

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.sytavo.boomerang.R
import com.sytavo.boomerang.intro.IntroFragment
import com.sytavo.boomerang.util.Constant.Companion.GRID_LAYOUT_MANAGER_WIDTH
import com.sytavo.boomerang.util.Constant.Companion.TRIMMED_VIDEO_FILES_FOLDER_NAME
import com.sytavo.boomerang.util.VideoUtil

import java.io.File

import kotlin.reflect.KClass

class MyVideosFragment : Fragment(),
  VideoListAdapter.OnItemClickListener {

  private lateinit var adapter: VideoListAdapter
  private var localVideoModel: List<LocalVideoModel> = arrayListOf()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Keeps this instance across configuration changes, but the view is still recreated, so
    // onViewCreated runs the check and setup again each time.
    retainInstance = true
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    // Inflate the layout for this fragment
    return inflater.inflate(R.layout.fragment_video_album, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    checkPermissions()
  }

  /**
   * Opens the video in an outside player; the read grant flag lets that app read the content URI.
   */
  override fun onItemClicked(video: LocalVideoModel) {
    val intent = Intent(Intent.ACTION_VIEW)
    val videoFile = File(video.videoPath)
    val videoURI = FileProvider.getUriForFile(requireActivity(), "com.sytavo.boomerang.fileprovider", videoFile)
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    intent.setDataAndType(videoURI, "video/mp4")
    startActivity(intent)
  }

  /**
   * Sends the file through the system share chooser with a general video MIME type, while the tap
   * action asks for mp4.
   */
  override fun onLongTapClicked(video: LocalVideoModel) {
    val share = Intent(Intent.ACTION_SEND)
    share.type = "video/*"
    val videoFile = File(video.videoPath)
    share.putExtra(
      Intent.EXTRA_STREAM,
      FileProvider.getUriForFile(requireActivity(), "com.sytavo.boomerang.fileprovider", videoFile)
    )
    startActivity(Intent.createChooser(share, "Share to"))
  }

  private fun checkPermissions() {
    if (ContextCompat.checkSelfPermission(
        requireActivity(),
        Manifest.permission.WRITE_EXTERNAL_STORAGE
      ) == PackageManager.PERMISSION_GRANTED
    ) {
      initAdaptor()
      initData()
    } else {
      makePermissionsRequest()
    }
  }

  private fun makePermissionsRequest() {
    // Reuses the intro screen's request code, so the when branch in onRequestPermissionsResult
    // below matches it.
    requestPermissions(
      arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
      IntroFragment.PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE
    )
  }

  /**
   * Needs initAdaptor to have run first, because adapter is lateinit and reading it before
   * assignment throws.
   */
  fun initData() {
    adapter.setVideoList(VideoUtil.getMyVideos(requireActivity(), getTrimVideoAlbumStorageDir().absolutePath))
  }

  /**
   * Creates a fresh adapter on each call and attaches it together with a grid of
   * GRID_LAYOUT_MANAGER_WIDTH columns, which is 2.
   */
  private fun initAdaptor() {
    adapter = VideoListAdapter(requireActivity(), this)
    requireView().findViewById<RecyclerView>(R.id.videoAlbumRecyclerView).adapter = adapter
    requireView().findViewById<RecyclerView>(R.id.videoAlbumRecyclerView).layoutManager = GridLayoutManager(requireActivity(),
      GRID_LAYOUT_MANAGER_WIDTH
    )
  }

  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<String>, grantResults: IntArray
  ) {
    when (requestCode) {
      IntroFragment.PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE -> {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.isNotEmpty() && grantResults[0] ==
          PackageManager.PERMISSION_GRANTED
        ) {
          Log.i(IntroFragment.TAG, "Permission has been granted by user")
          initAdaptor()
          initData()

        } else {
          Log.i(IntroFragment.TAG, "Permission has been denied by user")
          // Same denial handling as the intro screen: the dialog appears only when the system asks
          // for a rationale.
          if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            makeAlertDialog()
          }
        }
        return
      }
    }
  }

  /**
   * Resolves the app-specific external files root, appends the folder name, and makes that single
   * folder on first use.
   */
  private fun getTrimVideoAlbumStorageDir(): File {
    var storageDir = requireContext().getExternalFilesDir("")
    storageDir = File(storageDir, TRIMMED_VIDEO_FILES_FOLDER_NAME)
    if (!storageDir!!.exists()) storageDir.mkdir()
    return storageDir
  }

  private fun makeAlertDialog() {
    val alertDialog = AlertDialog.Builder(requireActivity()).create()
    alertDialog.setTitle(getString(R.string.permission_dialog_title))
    alertDialog.setMessage(getString(R.string.cant_read_and_write_files))
    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok),
      DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() })
    alertDialog.show()
  }

  companion object {
    val TAG = KClass::class.simpleName
  }
}
