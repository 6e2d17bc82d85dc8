/*
 * Draws a circular countdown: a filled background disc, a stroked arc for the unfilled share, and
 * a centered number. An inner timer drives it, advanced by a runnable that reposts itself. start
 * clears the finished flag, resets the timer and schedules the first tick. Each tick adds the real
 * time passed since the last one, turns elapsed time into a percent and a whole-seconds-remaining
 * count through setProgress, and reposts until the timer is done, when the finish listener fires.
 * updateLayout recomputes the rects, center and text size whenever the size or appearance changes.
 * cancelTick and scheduleTick pause and resume the countdown without counting the gap.
 */
package io.bidmachine.rendering.internal.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.os.SystemClock
import android.view.View
import io.bidmachine.rendering.internal.AppearanceTarget
import io.bidmachine.rendering.internal.ColorDefaults
import io.bidmachine.rendering.internal.UiRunnable
import io.bidmachine.rendering.model.AppearanceParams
import io.bidmachine.util.UiUtils
import io.bidmachine.util.dpToPx
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.ceil

internal class CircularProgressView(
    context: Context,
) : View(context), AppearanceTarget {

    /**
     * 16 ms between ticks, about one frame at 60 frames per second.
     */
    private val tickIntervalMs: Long = 16
    /**
     * arcRect is the largest centered square in the padded area; progressRect is arcRect inset by
     * half the stroke width, so the ring's stroke ends at arcRect's edge.
     */
    private val arcRect = RectF()
    private val progressRect = RectF()

    var listener: FinishListener? = null

    internal val backgroundArcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ColorDefaults.backgroundColor
        style = Paint.Style.FILL
    }
    internal val mainArcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ColorDefaults.progressColor
        style = Paint.Style.STROKE
    }
    internal val textPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ColorDefaults.progressColor
        style = Paint.Style.FILL
        isAntiAlias = true
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
    }

    private var centerX: Float = 0f
    private var centerY: Float = 0f
    private var strokeWidthPx: Float = 0f
    /**
     * Kept in 0..100 by setProgress; at 100 the sweep is 0 and the foreground ring has no length.
     */
    private var progressPercent = 100f
    /**
     * Number drawn in the center; onDraw draws nothing at all while it is 0, so the view goes
     * blank once the remaining seconds reach 0.
     */
    private var progressValue: Int = 0

    // Sign of the sweep; -1 draws the remaining arc counter-clockwise
    private var sweepDirection: Byte = -1

    private val timer: ProgressTimer = ProgressTimer()
    /**
     * finishedFlag lets the finish callback fire at most once per start; runningFlag is set by
     * start and gates scheduleTick.
     */
    private val finishedFlag = AtomicBoolean(false)
    private val runningFlag = AtomicBoolean(false)
    private var finished = false

    /**
     * The runnable last handed to UiUtils, kept so cancelTick can withdraw it.
     */
    private var pendingTick: Runnable? = null

    init {
        init(context)
    }

    /**
     * Adds up running time from now() deltas between ticks rather than from a fixed start time, so
     * paused spans are left out; now is open so a subclass can supply another clock.
     */
    internal open class ProgressTimer {

        private var durationMs: Long = 0L
        private var elapsedMs: Long = 0L
        private var running: Boolean = false
        private var lastTickMs: Long = 0L

        open fun now(): Long = SystemClock.elapsedRealtime()

        /**
         * Changing the duration also zeroes the elapsed time.
         */
        fun setDuration(durationMs: Long) {
            this.durationMs = durationMs
            reset()
        }

        fun getDuration(): Long = durationMs
        fun getElapsed(): Long = elapsedMs

        fun isDone(): Boolean = elapsedMs >= durationMs

        fun resume() {
            running = true
            // Restarting lastTickMs here keeps the time spent paused out of the next tick.
            lastTickMs = now()
        }

        fun pause() {
            running = false
        }

        fun reset() {
            elapsedMs = 0L
            lastTickMs = now()
        }

        /**
         * Example: with duration 1000, elapsed 990 and 16 ms since the last tick, elapsed becomes
         * min(1000, 1006) = 1000, so it never passes the duration.
         */
        fun tick() {
            if (!running) return
            val current = now()
            val delta = current - lastTickMs
            elapsedMs = minOf(durationMs, elapsedMs + delta)
            lastTickMs = current
        }

        fun updateLastTick() {
            lastTickMs = now()
        }
    }

    private fun init(context: Context) {
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        centerX = dpToPx(context, 54f)
        centerY = dpToPx(context, 54f)
        strokeWidthPx = dpToPx(context, 3f)
        mainArcPaint.strokeWidth = strokeWidthPx
        // Runs before the view is measured, so width and height are 0 and the rects collapse to
        // zero size; onSizeChanged recomputes them once a real size is known.
        updateLayout()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (width == 0 || height == 0 || progressValue == 0) {
            return
        }
        drawArcs(canvas)
        drawText(canvas)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateLayout()
    }

    override fun applyAppearance(appearanceParams: AppearanceParams) {
        appearanceParams.fontStyleType?.let {
            textPaint.typeface = Typeface.create(Typeface.DEFAULT, it.typeface)
        }
        appearanceParams.fillColor?.let {
            backgroundArcPaint.color = it.toInt()
        }
        appearanceParams.getStrokeWidthPx(context)?.let {
            // Truncated through toInt, so a fractional width such as 3.6 px becomes 3.
            strokeWidthPx = it.toInt().toFloat()
            mainArcPaint.strokeWidth = strokeWidthPx
        }
        appearanceParams.strokeColor?.let {
            mainArcPaint.color = it.toInt()
        }
        // The stroke width changes both the inset of progressRect and the text size, so the layout
        // is recomputed.
        updateLayout()
    }

    fun setProgress(percent: Float, value: Int) {
        progressPercent = percent.coerceIn(0f, 100f)
        progressValue = value
        postInvalidate()
    }

    fun setDurationMs(durationMs: Long) {
        timer.setDuration(durationMs)
    }

    /**
     * Clears any earlier finish so the listener can fire again, and restarts elapsed time at 0
     * while keeping the duration, before the first tick is scheduled.
     */
    fun start() {
        runningFlag.set(true)
        finishedFlag.set(false)
        timer.reset()
        scheduleTick()
    }

    fun scheduleTick() {
        // The previous runnable is removed before a new one is posted; nothing is posted unless
        // start has run and the finish has not yet fired.
        cancelTick()
        if (!runningFlag.get() || finishedFlag.get()) {
            return
        }
        timer.resume()
        val task = TickRunnable().also { pendingTick = it }
        UiUtils.onUiThread(task, tickIntervalMs)
    }

    fun cancelTick() {
        // Pausing the timer means later ticks add nothing until scheduleTick resumes it.
        timer.pause()
        pendingTick?.let { task -> UiUtils.cancelOnUiThread(task) }
        pendingTick = null
    }

    fun release() {
        cancelTick()
        listener = null
    }

    fun updateLayout() {
        // Example: width 120, height 100 and no padding give size 100, left 10 and top 0, so
        // arcRect is 10,0 to 110,100 and its center is 60,50.
        val size = minOf(width - paddingLeft - paddingRight, height - paddingTop - paddingBottom)
        val left = (width - size) / 2f
        val top = (height - size) / 2f
        arcRect.set(left, top, left + size, top + size)
        centerX = arcRect.centerX()
        centerY = arcRect.centerY()

        val halfStroke = strokeWidthPx / 2
        progressRect.set(
            arcRect.left + halfStroke,
            arcRect.top + halfStroke,
            arcRect.right - halfStroke,
            arcRect.bottom - halfStroke
        )
        textPaint.textSize = computeTextSize(arcRect, true)
    }

    fun computeTextSize(rect: RectF, isProgress: Boolean): Float {
        val diameter = if (isProgress) {
            // Example: a width of 100 with a 6 px stroke gives a diameter of 88, a side of about
            // 62.2 and a text size of about 56.
            rect.width() - strokeWidthPx * 2
        } else {
            rect.width()
        }
        // 0.70710677 is 1/sqrt(2), the side of a square inscribed in a circle of that diameter; 90%
        // of that side becomes the text size.
        val side = diameter * 0.70710677f
        return side * 0.9f
    }

    private fun drawArcs(canvas: Canvas) {
        // Sweep is the unfilled share of the circle, signed by sweepDirection; at 25% progress and
        // sweepDirection -1 it is -(360 - 90) = -270 degrees from the top.
        val sweep = sweepDirection * (360f - (progressPercent * 360f * 0.01f))
        // The background disc fills arcRect, while the ring is drawn on the inset progressRect.
        canvas.drawArc(arcRect, 0f, 360f, false, backgroundArcPaint)
        canvas.drawArc(progressRect, 270f, sweep, false, mainArcPaint)
    }

    private fun drawText(canvas: Canvas) {
        // ascent is negative, so subtracting the midpoint of ascent and descent moves the baseline
        // down to center the glyphs; ascent -40 and descent 10 put it 15 px below centerY.
        val y = centerY - (textPaint.descent() + textPaint.ascent()) / 2
        canvas.drawText(progressValue.toString(), centerX, y, textPaint)
    }

    private inner class TickRunnable : UiRunnable {
        override fun onRun() {
            // When finished is set and the view is hidden, time is not counted and lastTickMs
            // moves forward instead, so the hidden span is never added later; progress is not
            // updated then either.
            val tickActive = !(finished && !isShown)
            if (tickActive) {
                timer.tick()
            } else {
                timer.updateLastTick()
            }

            val duration = timer.getDuration()
            val elapsed = timer.getElapsed()
            if (tickActive) {
                val remainingMs = duration - elapsed
                // Remaining time is rounded up to whole seconds: 2500 ms shows 3 and 1 ms shows 1,
                // so 0 appears only at the end; 2500 ms elapsed of 5000 gives 50 percent.
                val remainingSec = ceil(remainingMs.toDouble() / 1000).toInt()
                setProgress(elapsed * 100f / duration, remainingSec)
            }

            if (timer.isDone()) {
                notifyFinished()
            } else {
                // The same runnable reposts itself every tickIntervalMs (16 ms) until the timer
                // reports done; pendingTick still refers to it, so cancelTick can remove it.
                UiUtils.onUiThread(this, tickIntervalMs)
            }
        }
    }

    private fun notifyFinished() {
        // compareAndSet lets only the first call after start through, and nothing fires unless
        // start has set runningFlag.
        if (runningFlag.get() && finishedFlag.compareAndSet(false, true)) {
            listener?.onFinish()
        }
    }

    fun interface FinishListener {
        fun onFinish()
    }
}
