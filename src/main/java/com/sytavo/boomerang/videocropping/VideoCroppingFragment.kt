/*
 * Lets the user pick a time range of a video, preview it, and save a clip that plays forward and
 * then reversed. The video length is read on a background thread. When it arrives on the main
 * thread, initEditVideo sizes a horizontal thumbnail strip and a range seek bar and starts a
 * frame-extraction thread, whose frames reach the adapter through MainHandler. Scrolling the strip
 * sets scrollPos, and moving the bar thumbs sets leftProgress and rightProgress as offsets into
 * the whole video. trimVideo cuts that range, and reverseVideoCommand runs FFmpeg on a file named
 * from TRIMMED_FILE_NAME into a timestamped output, with save and share state kept in videoSaved,
 * isSharingOn and lastVideoPath.
 */
package com.sytavo.boomerang.videocropping

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.MediaController
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.arthenica.mobileffmpeg.Config
import com.arthenica.mobileffmpeg.FFmpeg
import com.sytavo.boomerang.MainActivity
import com.sytavo.boomerang.R
import com.sytavo.boomerang.base.BaseFragment
import com.sytavo.boomerang.util.Constant.Companion.TRIMMED_FILE_EXTENSION
import com.sytavo.boomerang.util.Constant.Companion.TRIMMED_FILE_NAME
import com.sytavo.boomerang.util.Constant.Companion.TRIMMED_VIDEO_FILES_FOLDER_NAME
import com.sytavo.boomerang.util.ExtractFrameWorkThread
import com.sytavo.boomerang.util.ExtractVideoInfoUtil
import com.sytavo.boomerang.util.SingleMediaScanner
import com.sytavo.boomerang.util.UIUtils
import com.sytavo.boomerang.util.VideoUtil
import com.startapp.sdk.adsbase.StartAppAd

import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.lang.ref.WeakReference
import java.math.BigDecimal

import kotlin.math.abs

import kotlinx.android.synthetic.main.fragment_video_cropping.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Acts as its own trim listener: VideoTrimmer reports back through onTrimEnds, onTrimError and
 * onEmptyFileError.
 */
class VideoCroppingFragment : BaseFragment(), TrimmerEndWorkListener {

    /**
     * Path of the source video, taken from the fragment arguments. It stays null when none was
     * passed, and initializePlayer then does nothing.
     */
    private var mVideoPath: String? = null
    private var seekBar: RangeSeekBar? = null
    private var mExtractVideoInfoUtil: ExtractVideoInfoUtil? = null
    private var mExtractFrameWorkThread: ExtractFrameWorkThread? = null
    private var videoEditAdapter: TrimVideoAdapter? = null
    private lateinit var mUIHandler: MainHandler
    /**
     * Subscription of the background length read, kept so onDestroy can dispose it.
     */
    private var mVideoLengthRead: Disposable? = null
    private var ffmpeg: FFmpeg? = null
    private var isSeeking: Boolean = false
    /**
     * Set when Share starts a save, so the FFmpeg success branch opens the share chooser once and
     * then clears it.
     */
    internal var isSharingOn = false
    /**
     * Video length in ms, rounded to whole seconds once read. It drives the thumbnail count, the
     * seek bar range and averageMsPx.
     */
    private var duration: Long = 0
    /**
     * Screen width minus MARGIN on both sides, which is the width in px of the visible thumbnail
     * range.
     */
    private var mMaxWidth: Int = 0
    /**
     * Time in ms that the thumbnail strip has been scrolled past its start. It is added to both
     * seek bar values.
     */
    private var scrollPos: Int = 0
    private var averageMsPx: Float = 0f//每px所占用的ms毫秒
    private var averagePxMs: Float = 0f//每毫秒所占的px
    private var mScaledTouchSlop: Int = 0
    /**
     * scrollX at the last scroll step that moved past the touch slop.
     */
    private var lastScrollX: Int = 0
    private var isOverScaledTouchSlop: Boolean = false
    private var OutPutFileDirPath: String? = null
    /**
     * Start and end of the selection in ms of the whole video, that is, a seek bar value plus
     * scrollPos.
     */
    private var leftProgress: Long = 0
    private var rightProgress: Long = 0
    internal var progressDialog: ProgressDialog? = null
    /**
     * True only after the last FFmpeg run succeeded. lastVideoPath then holds its output, which
     * Share sends without saving again.
     */
    internal var videoSaved: Boolean = false
    internal var lastVideoPath: String = ""

    /**
     * Reads the video path from the arguments under VIDEO_PATH. Without arguments the path stays
     * null.
     */
    override fun init() {
        arguments?.let {
            mVideoPath = it.getString(VIDEO_PATH)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_video_cropping, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * setupVideo must run before initAdapter, because the adapter's cell width comes from
     * mMaxWidth, which setupVideo sets. Cancel and Open both just navigate up.
     */
    override fun initView() {
        setupVideo()
        val controller = MediaController(requireActivity())
        controller.setMediaPlayer(videoView)
        videoView.setMediaController(controller)
        initAdapter()
        cancelButton.setOnClickListener { findNavController().navigateUp() }
        // Without a saved result, Share saves first, and the share then happens in the success
        // branch of reverseVideoCommand. Otherwise the last output is shared at once.
        shareVideoButton.setOnClickListener {
            isSharingOn = true
            if (!videoSaved) {
                saveVideo()
            } else {
                shareVideoToInstagram(lastVideoPath)
                isSharingOn = false
            }
        }
        openVideoButton.setOnClickListener { findNavController().navigateUp() }
        openVideoFolderButton.setOnClickListener { openVideoFolderGallery() }
        saveVideoButton.setOnClickListener { saveVideo() }
    }

    private fun setupVideo() {
        mExtractVideoInfoUtil = ExtractVideoInfoUtil(mVideoPath)
        mMaxWidth = UIUtils.getScreenWidth() - MARGIN * 2
        val configuration = ViewConfiguration.get(requireContext())
        mScaledTouchSlop = configuration.scaledTouchSlop
        // The length is read on a new thread and the result is handled on the main thread, where
        // initEditVideo can touch views.
        Observable.create(ObservableOnSubscribe<String> { e ->
            e.onNext(
                mExtractVideoInfoUtil!!.videoLength
            )
            e.onComplete()
        }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(
            object : Observer<String> {
                override fun onSubscribe(d: Disposable) {
                    mVideoLengthRead = d
                }

                override fun onNext(s: String) {
                    duration = mExtractVideoInfoUtil!!.videoLength.toLong()
                    // Rounded to whole seconds in ms; for example, 12700 becomes 13 and then 13000.
                    duration = BigDecimal(duration / 1000.0).setScale(
                        0,
                        BigDecimal.ROUND_HALF_UP
                    )
                        .toInt() * 1000L

                    initEditVideo()
                }

                // A failed read only shows a toast. initEditVideo never runs, so no seek bar or
                // thumbnails appear.
                override fun onError(e: Throwable) {
                    Toast.makeText(requireContext(), "Video can't be read!", Toast.LENGTH_LONG).show()
                }

                override fun onComplete() {}
            }
        )

        // Created here and reused for every save. It is not cancelable, so the user cannot close
        // it while FFmpeg runs.
        progressDialog = ProgressDialog(requireActivity())
        if (progressDialog != null)
            progressDialog!!.setTitle(null)
        if (progressDialog != null)
            progressDialog!!.setCancelable(false)
    }

    /**
     * Clears videoSaved so that Share saves again until this run succeeds. It then shows an ad,
     * pauses the preview, and starts the trim and the FFmpeg run in that order.
     */
    private fun saveVideo() {
        videoSaved = false
        StartAppAd.showAd(requireContext())
        videoView.pause()
        trimVideo()
        reverseVideoCommand()
    }

    /**
     * Each thumbnail cell is mMaxWidth / MAX_COUNT_RANGE px wide, so ten cells fill the visible
     * range. With mMaxWidth 1000, a cell is 100 px.
     */
    private fun initAdapter() {
        videoEditAdapter =
            TrimVideoAdapter(
                requireContext(),
                mMaxWidth / MAX_COUNT_RANGE
            )
        videoThumbListView.adapter = videoEditAdapter
        videoThumbListView.layoutManager = LinearLayoutManager(
            requireContext(),
            LinearLayoutManager.HORIZONTAL,
            false
        )
        videoThumbListView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                Log.d(
                    TAG,
                    "-------newState:>>>>>$newState"
                )
                // An idle strip clears isSeeking and any other state sets it. A drag also reloads
                // the full source video before seeking.
                if (newState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    isSeeking = false
                } else {
                    isSeeking = true
                    // As with the seek bar, a drag of the strip seeks the whole video.
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        videoView.setVideoPath(VideoUtil.getVideoFilePath(mVideoPath!!))
                    }
                    // The pause happens only if the last onScrolled moved past the touch slop.
                    if (isOverScaledTouchSlop) {
                        videoView.pause()
                    }
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                isSeeking = false
                val scrollX = getScrollXDistance()
                // Moves smaller than the touch slop since the last counted position are ignored.
                // lastScrollX is not updated then, so small steps add up until together they pass
                // the slop.
                if (abs(lastScrollX - scrollX) < mScaledTouchSlop) {
                    isOverScaledTouchSlop = false
                    return
                }
                isOverScaledTouchSlop = true
                Log.d(
                    TAG,
                    "-------scrollX:>>>>>$scrollX"
                )
                // scrollX is -MARGIN only at the very start of the strip, where the time offset is
                // zero.
                if (scrollX == -MARGIN) {
                    scrollPos = 0
                } else {
                    videoView.pause()
                    isSeeking = true
                    // MARGIN + scrollX is the distance in px scrolled since the start, and times
                    // ms per px it gives the time offset. Example: averageMsPx 10, MARGIN 150 and
                    // scrollX 320 give scrollPos (150 + 320) × 10 = 4700 ms.
                    scrollPos = (averageMsPx * (MARGIN + scrollX)).toInt()
                    Log.d(
                        TAG,
                        "-------scrollPos:>>>>>$scrollPos"
                    )
                    // Both ends shift by the strip offset, and the preview seeks to the new start.
                    // With scrollPos 4700 and thumbs at 2000 and 8000, the range becomes 6700 to
                    // 12700 ms.
                    leftProgress = seekBar!!.selectedMinValue + scrollPos
                    rightProgress = seekBar!!.selectedMaxValue + scrollPos
                    Log.d(
                        TAG,
                        "-------leftProgress:>>>>>$leftProgress"
                    )

                    videoView.seekTo(leftProgress.toInt())
                }

                lastScrollX = scrollX
            }
        })
    }

    /**
     * Hides the host toolbar, which requires the host to be MainActivity. It reloads the player at
     * scrollPos, not at the selection start.
     */
    override fun onStart() {
        super.onStart()
        (requireActivity() as MainActivity).toolbarVisibility(false)
        initializePlayer(
            mVideoPath,
            scrollPos
        )
    }

    /**
     * Only API 23 and lower pause here. On newer versions, playback goes on until onStop stops it.
     */
    override fun onPause() {
        super.onPause()
        if (Build.VERSION.SDK_INT <= 23) {
            videoView.pause()
        }
    }

    /**
     * Shows the toolbar again and stops playback; onStart sets the player up again.
     */
    override fun onStop() {
        super.onStop()
        (requireActivity() as MainActivity).toolbarVisibility(true)
        releasePlayer()
    }

    /**
     * Releases the metadata reader and stops thumbnail extraction before the remaining cleanup.
     */
    override fun onDestroy() {
        if (mExtractVideoInfoUtil != null) {
            mExtractVideoInfoUtil!!.release()
        }
        if (mExtractFrameWorkThread != null) {
            mExtractFrameWorkThread!!.stopExtract()
        }
        // The length read that has not answered yet no longer reaches the screen.
        mVideoLengthRead?.dispose()
        // This drops thumbnail messages still queued, so none reach the adapter after destroy. The
        // handler exists only once the length has loaded.
        if (::mUIHandler.isInitialized) {
            mUIHandler.removeCallbacksAndMessages(null)
        }
        super.onDestroy()
    }

    /**
     * Loads the video into the preview at the right display size, then starts it at videoPosition
     * and loops it.
     */
    private fun initializePlayer(pathForVideo: String?, videoPosition: Int) {
        if (pathForVideo == null) {
            return
        }

        videoView.setVideoPath(VideoUtil.getVideoFilePath(pathForVideo))
        // The dimensions are read from the raw path, while the view plays the path that VideoUtil
        // derives from it.
        val retriever = MediaMetadataRetriever()
        retriever.setDataSource(pathForVideo)
        // A missing entry reads as 0: no rotation, and a size the view leaves to its layout.
        val metaWidth: Int? =
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toInt() ?: 0
        val metaHeight: Int? =
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toInt() ?: 0
        val rotation: Int? =
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)?.toInt() ?: 0

        retriever.release()

        Log.d("Gotcha", "width: $metaWidth height: $metaHeight; rotation: $rotation")
        // For any rotation other than 0 or 180, width and height swap so the view gets the
        // displayed size. A 1920 × 1080 stream with rotation 90 becomes 1080 × 1920.
        val finalWidth: Int? = if (rotation != null && (rotation == 0 || rotation == 180)) {

            metaWidth
        } else {
            metaHeight
        }

        val finalHeight: Int? = if (rotation != null && (rotation == 0 || rotation == 180)) {
            metaHeight
        } else {
            metaWidth
        }

        videoView.setVideoSize(finalWidth!!, finalHeight!!)
        videoView.invalidate()

        // Once prepared, playback starts at videoPosition, or at 1 ms when videoPosition is 0 or
        // below.
        videoView.setOnPreparedListener { mp ->
            when {
                videoPosition > 0 -> {
                    videoView.seekTo(videoPosition)

                }
                else -> {
                    videoView.seekTo(1)
                }
            }
            videoView.start()
        }
        // The preview loops: at the end it seeks back to 0 and plays again.
        videoView.setOnCompletionListener { mp ->
            videoView.seekTo(0)
            videoView.start()
        }
    }

    private fun releasePlayer() {
        videoView.stopPlayback()
    }

    /**
     * Called once the length is known. Sets up the seek bar, the strip geometry and the extraction
     * thread, and resets the selection to the first MAX_CUT_DURATION or to the whole video.
     */
    private fun initEditVideo() {
        val thumbnailsCount: Int
        val rangeWidth: Int
        var isOverMaxCutDuration = false
        // A video of at most MAX_CUT_DURATION fits in the visible range with MAX_COUNT_RANGE
        // thumbnails.
        if (duration <= MAX_CUT_DURATION) {
            thumbnailsCount = MAX_COUNT_RANGE
            rangeWidth = mMaxWidth
        } else {
            isOverMaxCutDuration = true
            // A longer video gets proportionally more thumbnails and a wider strip. Example: 25000
            // ms gives 25000 / 10000 × 10 = 25 thumbnails, and with mMaxWidth 1000 the strip is
            // 1000 / 10 × 25 = 2500 px.
            thumbnailsCount = (duration * 1.0f / (MAX_CUT_DURATION * 1.0f) * MAX_COUNT_RANGE).toInt()
            rangeWidth = mMaxWidth / MAX_COUNT_RANGE * thumbnailsCount
        }

        videoThumbListView.addItemDecoration(VideoThumbSpacingItemDecoration(MARGIN, thumbnailsCount))

        // The bar spans at most MAX_CUT_DURATION, so a selection never exceeds it, and later parts
        // of a longer video are reached by scrolling the strip. Both thumbs start at the ends of
        // the bar.
        if (isOverMaxCutDuration) {
            seekBar = RangeSeekBar(requireContext(), 0L, MAX_CUT_DURATION)
            seekBar!!.selectedMinValue = 0L
            seekBar!!.selectedMaxValue = MAX_CUT_DURATION
        } else {
            seekBar = RangeSeekBar(requireContext(), 0L, duration)
            seekBar!!.selectedMinValue = 0L
            seekBar!!.selectedMaxValue = duration
        }

        // The thumbs cannot be set closer together than MIN_CUT_DURATION.
        seekBar!!.setMin_cut_time(MIN_CUT_DURATION)

        seekBar!!.setNotifyWhileDragging(true)
        // The listener fires during the drag too, because notify-while-dragging is on.
        seekBar!!.setOnRangeSeekBarChangeListener { rangeSeekBar, minValue, maxValue, action, isMin, pressedThumb ->
            Log.d(TAG, "-----minValue----->>>>>>$minValue")
            Log.d(TAG, "-----maxValue----->>>>>>$maxValue")
            // The bar values are relative to the visible window, so scrollPos is added to map them
            // into the whole video.
            leftProgress = scrollPos + minValue!!
            rightProgress = scrollPos + maxValue!!

            Log.d(
                TAG,
                "-----leftProgress----->>>>>>$leftProgress"
            )
            Log.d(
                TAG,
                "-----rightProgress----->>>>>>$rightProgress"
            )
            when (action) {
                MotionEvent.ACTION_DOWN -> {
                    Log.d(TAG, "-----ACTION_DOWN---->>>>>>")
                    isSeeking = false
                    // The preview may show the trimmed clip; the drag seeks the whole video.
                    videoView.setVideoPath(VideoUtil.getVideoFilePath(mVideoPath!!))
                    videoView.pause()
                }
                MotionEvent.ACTION_MOVE -> {
                    Log.d(TAG, "-----ACTION_MOVE---->>>>>>")
                    isSeeking = true
                    // Seeks to whichever thumb is moving, so the preview shows that edge.
                    videoView.seekTo((if (pressedThumb == RangeSeekBar.Thumb.MIN) leftProgress else rightProgress).toInt())
                }
                // Releasing a thumb trims the new range, which the preview switches to in
                // onTrimEnds. It also shows the length in whole seconds: 6700 to 12700 ms shows 6.
                MotionEvent.ACTION_UP -> {
                    trimVideo()
                    Log.d(
                        TAG,
                        "-----ACTION_UP--leftProgress--->>>>>>$leftProgress"
                    )
                    isSeeking = false
                    videoView.seekTo(leftProgress.toInt())
                    videoView.start()
                    videoDuration.text = String.format(
                        resources.getString(R.string.time_format),
                        (rightProgress - leftProgress) / 1000
                    )
                }
                else -> {
                }
            }
        }

        seekBarLayout.addView(seekBar)

        Log.d(
            TAG,
            "-------thumbnailsCount--->>>>$thumbnailsCount"
        )
        // ms per px over the whole strip, used to turn scroll distance into time. 25000 ms over
        // 2500 px gives 10.
        averageMsPx = duration * 1f / rangeWidth * 1f
        Log.d(
            TAG,
            "-------rangeWidth--->>>>$rangeWidth"
        )
        Log.d(
            TAG,
            "-------localMedia.getDuration()--->>>>$duration"
        )
        Log.d(TAG, "-------averageMsPx--->>>>$averageMsPx")

        OutPutFileDirPath = VideoUtil.getSaveEditThumbnailDir(requireActivity())
        // Frames are extracted at the cell size, one cell wide and 62 dp high.
        val extractW = mMaxWidth / MAX_COUNT_RANGE
        val extractH =
            UIUtils.dp2Px(62)

        // The handler is created here on the main thread, so the extractor's messages are handled
        // on it. Extraction covers 0 to duration with one frame per thumbnail and is given
        // OutPutFileDirPath.
        mUIHandler = MainHandler(requireActivity())
        mExtractFrameWorkThread =
            ExtractFrameWorkThread(
                extractW,
                extractH,
                mUIHandler,
                mVideoPath,
                OutPutFileDirPath,
                0,
                duration,
                thumbnailsCount
            )
        if (mExtractFrameWorkThread != null)
            mExtractFrameWorkThread!!.start()

        leftProgress = 0

        // The first selection matches the bar's initial thumbs.
        rightProgress = if (isOverMaxCutDuration) MAX_CUT_DURATION else duration
        videoDuration.text =
            String.format(resources.getString(R.string.time_format), rightProgress / 1000)
        // px per ms of the visible range: 1000 px over 10000 ms gives 0.1.
        averagePxMs = mMaxWidth * 1.0f / (rightProgress - leftProgress)
        Log.d(
            TAG,
            "------averagePxMs----:>>>>>$averagePxMs"
        )
    }

    /**
     * The integer division drops fractions before the conversion to double, so the cut falls on
     * whole seconds: 6700 to 12700 ms becomes 6.0 to 12.0. The trimmer reports back to this
     * fragment.
     */
    private fun trimVideo() {
        val videoFile = File(mVideoPath)
        val start = (leftProgress / 1000).toDouble()
        val end = (rightProgress / 1000).toDouble()
        val rangesModel = RangesModel(TRIMMED_FILE_NAME, start, end)

        VideoTrimmer(requireActivity(), videoFile, this).startTrim(rangesModel)
    }

    /**
     * Switches the preview to the trimmed clip.
     */
    override fun onTrimEnds(file: File, newRange: RangesModel) {
        videoView.setVideoPath(VideoUtil.getVideoFilePath(file.absolutePath))
    }

    /**
     * Trim errors and empty-file errors are only printed, and nothing is shown to the user.
     */
    override fun onTrimError(error: Exception) {
        error.printStackTrace()
    }

    override fun onEmptyFileError(error: Exception) {
        error.printStackTrace()
    }

    /**
     * Scroll distance in px, computed from the first visible cell as if every cell had its width:
     * position 3, width 100 and left -20 give 320. Position 0 with the first cell's left edge at
     * MARGIN gives -MARGIN, which onScrolled treats as the start.
     */
    private fun getScrollXDistance(): Int {
        val layoutManager = videoThumbListView.layoutManager as LinearLayoutManager
        val position = layoutManager.findFirstVisibleItemPosition()
        val firstVisibleChildView = layoutManager.findViewByPosition(position)
        val itemWidth = firstVisibleChildView!!.width
        return position * itemWidth - firstVisibleChildView.left
    }

    /**
     * Shows an alert that cannot be cancelled; its OK button finishes the host activity.
     */
    private fun showUnsupportedExceptionDialog() {
        AlertDialog.Builder(requireActivity())
            .setIcon(
                android.R.drawable.ic_dialog_alert
            )
            .setTitle("Not Supported")
            .setMessage("Device Not Supported")
            .setCancelable(
                false
            )
            .setPositiveButton(
                android.R.string.ok
            ) { dialog, which -> requireActivity().finish() }
            .create()
            .show()

    }

    internal fun shareVideoToInstagram(fileAbsolutePath: String) {
        val share = Intent(Intent.ACTION_SEND)
        share.type = "video/*"
        val media = File(fileAbsolutePath)
        val uri = FileProvider.getUriForFile(
            requireActivity(),
            "com.sytavo.boomerang.fileprovider",
            media
        )
        share.putExtra(Intent.EXTRA_STREAM, uri)
        startActivity(Intent.createChooser(share, "Share to"))
    }

    /**
     * Navigates to the saved videos list.
     */
    private fun openVideoFolderGallery() {
        findNavController().navigate(VideoCroppingFragmentDirections.actionVideoCroppingFragmentToMyVideosFragment())
    }

    /**
     * Returns the folder for saved clips inside the app's external files directory, creating it on
     * first use. mkdir creates only this one level.
     */
    internal fun getTrimVideoAlbumStorageDir(): File {
        val path = requireContext().getExternalFilesDir("")
        val file = File(path, TRIMMED_VIDEO_FILES_FOLDER_NAME)
        if (!file.exists()) {
            file.mkdir()
        }
        return file
    }

    /**
     * Reads the fixed-name clip from the app's DCIM files folder and writes the result to a new
     * timestamped file, so earlier saves are kept. FFmpeg runs off the main thread behind the
     * progress dialog, and every outcome dismisses the dialog.
     */
    private fun reverseVideoCommand() {
        val fileNameSrc = TRIMMED_FILE_NAME + TRIMMED_FILE_EXTENSION

        val src = File(
            requireActivity().getExternalFilesDir(Environment.DIRECTORY_DCIM),
            fileNameSrc
        );

        val outputAlbumDir = getTrimVideoAlbumStorageDir()
        val outputFileName = TRIMMED_FILE_NAME + "_" + System.currentTimeMillis() + TRIMMED_FILE_EXTENSION
        val dest = File(outputAlbumDir, outputFileName)
        progressDialog?.setMessage("Processing...")
        progressDialog?.show()
        // Bound to the view's lifecycle: a result that comes after the view is destroyed (for
        // example, on rotation) is dropped instead of touching a detached fragment.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Default) {
            // Plays the clip forward and then reversed in a single output
            val command = "-i " + src.absolutePath +
                    " -vcodec libx264 -preset ultrafast -filter_complex \"[0:v]reverse,fifo[r];[0:v][r] concat=n=2:v=1 [v]\" -map \"[v]\" " + dest.absolutePath

            // FFmpeg.execute blocks until the command ends and returns its code, which is why it
            // runs on Dispatchers.Default.
            val rc = FFmpeg.execute(command)

            // Handle the result on the UI thread
            withContext(Dispatchers.Main) {
                // On success, the preview plays the result, a pending share is sent, and the path
                // is kept for later shares. The media scanner is also told about the file, and
                // videoSaved is set.
                if (rc == Config.RETURN_CODE_SUCCESS) {
                    Log.i(
                        Config.TAG,
                        "Command execution completed successfully."
                    )
                    videoView.setVideoPath(VideoUtil.getVideoFilePath(dest.absolutePath))
                    Toast.makeText(
                        requireContext(),
                        "Video saved to " + getTrimVideoAlbumStorageDir().toString(),
                        Toast.LENGTH_LONG
                    ).show()
                    if (isSharingOn) {
                        shareVideoToInstagram(dest.absolutePath)
                        isSharingOn = false
                    }
                    lastVideoPath = dest.absolutePath
                    SingleMediaScanner(requireContext(), dest)
                    videoSaved = true
                    if (progressDialog != null) {
                        progressDialog?.dismiss()
                    }
                } else if (rc == Config.RETURN_CODE_CANCEL) {
                    if (progressDialog != null) {
                        progressDialog?.dismiss()
                    }
                    Log.i(
                        Config.TAG,
                        "Command execution cancelled by user."
                    )
                    Toast.makeText(requireContext(), "Video saved canceled!", Toast.LENGTH_LONG)
                        .show()
                } else {
                    if (progressDialog != null) {
                        progressDialog?.dismiss()
                    }
                    // Any other code counts as failure, and the output of the last FFmpeg command
                    // is written to the log.
                    Toast.makeText(requireContext(), "Video saved failed!", Toast.LENGTH_LONG)
                        .show()

                    Log.i(
                        Config.TAG,
                        String.format(
                            "Command execution failed with rc=%d and the output below.",
                            rc
                        )
                    )
                    Config.printLastCommandOutput(Log.INFO)
                }

            }

        }
    }

    /**
     * Delivers extracted thumbnails to the adapter on the main thread. It holds the activity
     * weakly and drops messages once the activity is gone, and as an inner class it reaches this
     * fragment's videoEditAdapter.
     */
    inner class MainHandler(activity: FragmentActivity) : Handler() {
        private val mActivity: WeakReference<FragmentActivity>

        init {
            mActivity = WeakReference(activity)
        }

        override fun handleMessage(msg: Message) {
            if (mActivity.get() == null) {
                return
            }
            // Message what 0 carries one VideoEditInfo, which is appended to the strip.
            when (msg.what) {
                0 -> {
                    if (videoEditAdapter != null) {
                        videoEditAdapter!!.addItemVideoInfo(msg.obj as VideoEditInfo)
                    }
                }
            }
        }
    }

    companion object {
        /**
         * The argument key is read from a string resource when the companion is first used.
         */
        private val VIDEO_PATH = UIUtils.getString(R.string.bundle_argument_one_name)
        private const val MIN_CUT_DURATION = 3000L// 最小剪切时间
        private const val MAX_CUT_DURATION = 10000L//视频最多剪切多长时间 10s
        private const val MAX_COUNT_RANGE = 10  //RecyclerView 中间的间隔格数
        /**
         * Side margin of the strip in px. mMaxWidth subtracts it twice, and the strip's start
         * shows as scrollX -MARGIN.
         */
        private val MARGIN = UIUtils.dp2Px(56)

        val TAG = "VideoCroppingFragment"

    }

    /**
     * Registers the back handler against this fragment's lifecycle, so it is removed when the
     * fragment is destroyed. Back shows an ad and then navigates up.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        val callback: OnBackPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                StartAppAd.onBackPressed(context)
                findNavController().navigateUp()
            }
        }
        requireActivity().onBackPressedDispatcher.addCallback(this, callback)
    }
}
