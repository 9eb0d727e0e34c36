/*
 * Draws a two-thumb range picker over the video's thumbnail strip and turns drags into millisecond
 * values. On ACTION_DOWN, evalPressedThumb picks the nearer thumb; each later x goes through
 * trackTouchEvent, which maps it to a time and clamps it against the other thumb; onDraw repaints
 * from the two selected values. pressedThumb is the state carried through one gesture. The
 * listener always hears down and up, and hears moves only after setNotifyWhileDragging(true).
 */
package com.sytavo.boomerang.videocropping

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View

import com.sytavo.boomerang.util.UIUtils

import kotlin.math.abs

/**
 * Two thumbs over absoluteMinValue..absoluteMaxValue (ms), spread over the view's width and
 * dragged by touch. The thumbs never come closer than min_cut_time.
 */
class RangeSeekBar(context: Context, private val absoluteMinValue: Long, private val absoluteMaxValue: Long) :
    View(context) {

    enum class Thumb { MIN, MAX }

    private val paint = Paint()
    /**
     * The drawn thumb width also sets the hit area: a touch counts as a hit within two thumb
     * widths of a thumb's center.
     */
    private val thumbWidth = UIUtils.dp2Px(THUMB_WIDTH_DP).toFloat()
    /**
     * The smallest span in ms that is kept between the thumbs; at 0 the thumbs may meet.
     */
    private var min_cut_time = 0L
    /**
     * Off by default, so a drag then reports only ACTION_DOWN and ACTION_UP.
     */
    private var notifyWhileDragging = false
    private var pressedThumb: Thumb? = null
    private var listener: ((RangeSeekBar, Long, Long, Int, Boolean, Thumb?) -> Unit)? = null

    /**
     * Setting either value from code only redraws the bar; it neither clamps the value nor calls
     * the listener.
     */
    var selectedMinValue: Long = absoluteMinValue
        set(value) {
            field = value
            invalidate()
        }

    var selectedMaxValue: Long = absoluteMaxValue
        set(value) {
            field = value
            invalidate()
        }

    fun setMin_cut_time(minCutTime: Long) {
        min_cut_time = minCutTime
    }

    fun setNotifyWhileDragging(flag: Boolean) {
        notifyWhileDragging = flag
    }

    /**
     * The listener gets the bar, both values, the MotionEvent action, whether the MIN thumb is
     * the one pressed, and that thumb.
     */
    fun setOnRangeSeekBarChangeListener(listener: (RangeSeekBar, Long, Long, Int, Boolean, Thumb?) -> Unit) {
        this.listener = listener
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // A touch away from both thumbs is left to the thumbnail strip below.
                pressedThumb = evalPressedThumb(event.x) ?: return false
                // Once a thumb is held, this keeps a scrolling parent such as the strip from
                // taking over the drag.
                parent.requestDisallowInterceptTouchEvent(true)
                invalidate()
                notifyListener(MotionEvent.ACTION_DOWN)
            }
            // A move that comes with no pressed thumb is ignored.
            MotionEvent.ACTION_MOVE -> if (pressedThumb != null) {
                trackTouchEvent(event.x)
                if (notifyWhileDragging) notifyListener(MotionEvent.ACTION_MOVE)
            }
            MotionEvent.ACTION_UP -> if (pressedThumb != null) {
                trackTouchEvent(event.x)
                notifyListener(MotionEvent.ACTION_UP)
                // pressedThumb is cleared only after the listener is notified, so the listener
                // still learns which thumb was released.
                pressedThumb = null
                invalidate()
            }
            // Cancel clears the press without notifying, so the listener's last reported values
            // stand.
            MotionEvent.ACTION_CANCEL -> {
                pressedThumb = null
                invalidate()
            }
        }
        // Returning true after a down on a thumb keeps the rest of that gesture coming to this
        // view.
        return true
    }

    private fun notifyListener(action: Int) {
        listener?.invoke(this, selectedMinValue, selectedMaxValue, action, pressedThumb == Thumb.MIN, pressedThumb)
    }

    private fun evalPressedThumb(touchX: Float): Thumb? {
        // Distances are measured to each thumb's center. The min thumb is drawn to the right of
        // its x and the max thumb to the left of its x, so both thumbs sit inside the selection.
        val minDistance = abs(touchX - (valueToX(selectedMinValue) + thumbWidth / 2))
        val maxDistance = abs(touchX - (valueToX(selectedMaxValue) - thumbWidth / 2))
        // With 12 dp thumbs, a touch more than 24 dp from both centers hits neither thumb, and
        // null is returned.
        if (minOf(minDistance, maxDistance) > thumbWidth * 2) return null
        return if (minDistance < maxDistance) Thumb.MIN else Thumb.MAX
    }

    private fun trackTouchEvent(touchX: Float) {
        // Maps x linearly onto the range: on a bar 1_000 px wide that spans 0..10_000 ms, x = 500
        // gives 5_000.
        val value = absoluteMinValue + ((absoluteMaxValue - absoluteMinValue) * touchX / width).toLong()
        if (pressedThumb == Thumb.MIN) {
            // The min value is held within absoluteMinValue..selectedMaxValue - min_cut_time.
            // Example: with max at 3_000 and a 3_000 gap, any drag leaves min at 0.
            selectedMinValue = maxOf(absoluteMinValue, minOf(value, selectedMaxValue - min_cut_time))
        } else {
            // Mirror clamp for the max value: with min at 0 and a 3_000 gap, dragging max to x = 0
            // stops it at 3_000.
            selectedMaxValue = minOf(absoluteMaxValue, maxOf(value, selectedMinValue + min_cut_time))
        }
    }

    /**
     * The inverse of trackTouchEvent's mapping: absoluteMinValue draws at 0 and absoluteMaxValue
     * draws at width.
     */
    private fun valueToX(value: Long): Float =
        width * (value - absoluteMinValue).toFloat() / (absoluteMaxValue - absoluteMinValue)

    override fun onDraw(canvas: Canvas) {
        val minX = valueToX(selectedMinValue)
        val maxX = valueToX(selectedMaxValue)
        val h = height.toFloat()
        // The frames outside the selection are dimmed; a white frame runs along the selection.
        paint.color = SHADE_COLOR
        canvas.drawRect(0f, 0f, minX, h, paint)
        canvas.drawRect(maxX, 0f, width.toFloat(), h, paint)
        paint.color = Color.WHITE
        // Bars a quarter of a thumb thick, along the top and the bottom, join the two thumbs into
        // a frame.
        canvas.drawRect(minX, 0f, maxX, thumbWidth / 4, paint)
        canvas.drawRect(minX, h - thumbWidth / 4, maxX, h, paint)
        // The pressed thumb is drawn in the highlight color until ACTION_UP or ACTION_CANCEL
        // clears pressedThumb.
        paint.color = if (pressedThumb == Thumb.MIN) PRESSED_COLOR else Color.WHITE
        canvas.drawRect(minX, 0f, minX + thumbWidth, h, paint)
        paint.color = if (pressedThumb == Thumb.MAX) PRESSED_COLOR else Color.WHITE
        canvas.drawRect(maxX - thumbWidth, 0f, maxX, h, paint)
    }

    companion object {
        private const val THUMB_WIDTH_DP = 12
        private const val SHADE_COLOR = 0x99000000.toInt()
        private const val PRESSED_COLOR = 0xFFFFC107.toInt()
    }
}
