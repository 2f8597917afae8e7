/*
 * Turns a horizontal swipe over the first child into a page change, drawing bitmap snapshots of
 * the current and neighbouring pages sliding side by side instead of the live content. The
 * embedding code supplies the page callbacks and reports selections and frame changes back through
 * onPageSelected and notifyPageFrameChanged. Interception marks a down as eligible, and beginDrag
 * snapshots the source and picks cached neighbours. On release, commitSwipe calls switchPage and
 * waits on a pre-draw listener until the new page is ready, then animates the rest of the way.
 * Snapshots are cached per page index, and resetSwipe is the common exit that returns all gesture
 * state to idle.
 */
package io.github.rennetor.scopeview

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.DecelerateInterpolator
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt

class HomeTabSwipeHost(context: Context) : FrameLayout(context) {
    /**
     * One reusable snapshot per page slot; valid stays false until a capture succeeds and is
     * cleared when that page's frame changes, so beginDrag skips it as a neighbour.
     */
    private data class Preview(val bitmap: Bitmap, var valid: Boolean = false)

    var swipeEnabled: () -> Boolean = { false }
    var currentPage: () -> Int = { 0 }
    /**
     * Maps a relative step (1 next, -1 previous) to a page index, or null when no page lies that
     * way; null leaves that direction without a target.
     */
    var pageAtStep: (Int) -> Int? = { null }
    var pageReady: (Int) -> Boolean = { false }
    var switchPage: (Int) -> Unit = {}
    var previewBackgroundColor: Int = Color.BLACK
        set(value) {
            // Forces the alpha byte opaque, so 0x00112233 becomes 0xff112233; cached snapshots
            // were erased with the old color, so only a real change discards them.
            val resolved = value or 0xff000000.toInt()
            if (field != resolved) {
                field = resolved
                clearPreviews()
            }
            setBackgroundColor(resolved)
        }

    /**
     * One slot per page index 0..2; capturePreview returns null for any page outside this range.
     */
    private val previews = arrayOfNulls<Preview>(3)
    private val previewPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val previewBounds = RectF()
    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * A down within 24dp of either side edge is never eligible to start a swipe.
     */
    private val edgeInset = 24f * resources.displayMetrics.density
    /**
     * Abandons a committed transition whose target page does not become ready within
     * MAX_TRANSITION_MILLIS.
     */
    private val timeout = Runnable { resetSwipe() }
    /**
     * Registered only while waiting for the target page; returning true lets each frame draw
     * normally.
     */
    private val readyDraw = ViewTreeObserver.OnPreDrawListener {
        checkReadyFrame()
        true
    }

    /**
     * Incremented by every reset; animator callbacks compare it with the value captured at start,
     * so a cancelled animation's late update or end cannot alter newer state.
     */
    private var generation = 0L
    private var animator: ValueAnimator? = null
    private var downX = 0f
    private var downY = 0f
    private var eligible = false
    private var dragging = false
    private var settling = false
    /**
     * Set when a touch aborts a settle; every event of that gesture is swallowed until its up or
     * cancel.
     */
    private var consumeResetGesture = false
    private var waitingForTarget = false
    private var selectingBySwipe = false
    /**
     * Uptime by which a commit must finish; 0 means no commit is pending, and a settle then gets
     * the full 220 ms.
     */
    private var deadlineAt = 0L
    /**
     * Horizontal shift of the source snapshot in pixels, kept within ±width; negative while
     * dragging left toward the next page.
     */
    private var offset = 0f
    private var step = 0
    private var nextPage: Int? = null
    private var previousPage: Int? = null
    private var targetPage: Int? = null
    private var sourcePreview: Bitmap? = null
    private var nextPreview: Bitmap? = null
    private var previousPreview: Bitmap? = null
    private var targetPreview: Bitmap? = null
    private var readinessObserver: ViewTreeObserver? = null
    private var tabsAtBottom: Boolean? = null

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        if (consumeResetGesture) {
            return true
        }
        if (settling) {
            // A new touch during the settle animation aborts it and swallows the rest of that gesture.
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                resetSwipe()
                consumeResetGesture = true
            }
            return true
        }
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                resetSwipe()
                downX = event.x
                downY = event.y
                eligible = swipeEnabled() &&
                    hasWindowFocus() &&
                    event.x > edgeInset &&
                    event.x < width - edgeInset &&
                    !hasHorizontalControl(this, event.x, event.y)
            }
            MotionEvent.ACTION_MOVE -> {
                if (eligible && event.pointerCount == 1) {
                    val dx = event.x - downX
                    val dy = abs(event.y - downY)
                    // Vertical movement past slop that is at least as large as dx ends eligibility
                    // for the whole gesture.
                    if (dy > slop && dy >= abs(dx)) {
                        eligible = false
                    } else if (abs(dx) > slop * 2 && abs(dx) > dy * 1.5f) {
                        beginDrag(dx)
                        parent?.requestDisallowInterceptTouchEvent(true)
                        return true
                    }
                }
            }
            MotionEvent.ACTION_POINTER_DOWN,
            MotionEvent.ACTION_CANCEL -> eligible = false
            MotionEvent.ACTION_UP -> eligible = false
        }
        // Returning true sends the children a cancel and routes the rest of the gesture to
        // onTouchEvent.
        return dragging || super.onInterceptTouchEvent(event)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (consumeResetGesture) {
            if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
                consumeResetGesture = false
            }
            return true
        }
        if (settling) {
            return true
        }
        if (!dragging) {
            return super.onTouchEvent(event)
        }
        // Losing the single-pointer drag, or swipes being disabled mid-drag, aborts without any
        // animation.
        if (!swipeEnabled() || event.pointerCount != 1 || event.actionMasked == MotionEvent.ACTION_CANCEL || event.actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
            resetSwipe()
            return true
        }
        val dx = event.x - downX
        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> updateDrag(dx)
            MotionEvent.ACTION_UP -> {
                updateDrag(dx)
                dragging = false
                eligible = false
                parent?.requestDisallowInterceptTouchEvent(false)
                // Commit needs the larger of 18% of width or 56dp, e.g. width 1080 at density 3
                // gives max(194.4, 168) = 194.4 px, plus a target page; otherwise a visible
                // snapshot pair animates back to 0.
                if (abs(dx) >= max(width * 0.18f, 56f * resources.displayMetrics.density) && targetPage != null) {
                    commitSwipe()
                } else if (sourcePreview != null && targetPreview != null && offset != 0f) {
                    settling = true
                    startSettle(0f)
                } else {
                    resetSwipe()
                }
            }
        }
        return true
    }

    /**
     * The source is captured fresh, but neighbours come only from valid cached snapshots; without
     * one the source stays still during the drag.
     */
    private fun beginDrag(dx: Float) {
        dragging = true
        sourcePreview = capturePreview(currentPage())
        nextPage = pageAtStep(1)
        previousPage = pageAtStep(-1)
        nextPreview = nextPage?.let { previews.getOrNull(it)?.takeIf { preview -> preview.valid }?.bitmap }
        previousPreview = previousPage?.let { previews.getOrNull(it)?.takeIf { preview -> preview.valid }?.bitmap }
        updateDrag(dx)
    }

    private fun updateDrag(dx: Float) {
        // Dragging left (dx < 0) targets the next page, anything else the previous one; direction
        // may flip mid-drag.
        step = if (dx < 0f) 1 else -1
        targetPage = if (step > 0) nextPage else previousPage
        targetPreview = if (step > 0) nextPreview else previousPreview
        // Without a target snapshot the source is not moved, so the drag shows no motion.
        offset = if (targetPreview == null) 0f else dx.coerceIn(-width.toFloat(), width.toFloat())
        invalidate()
    }

    private fun commitSwipe() {
        val page = targetPage ?: return resetSwipe()
        // With no source snapshot there is nothing to animate; step is saved first because
        // resetSwipe zeroes it.
        if (sourcePreview == null) {
            val direction = step
            resetSwipe()
            switchPage(direction)
            return
        }
        settling = true
        waitingForTarget = true
        // The deadline caps the later settle duration, while the posted timeout resets if
        // readiness never arrives.
        deadlineAt = SystemClock.uptimeMillis() + MAX_TRANSITION_MILLIS
        postDelayed(timeout, MAX_TRANSITION_MILLIS)
        viewTreeObserver.also { it.addOnPreDrawListener(readyDraw); readinessObserver = it }
        // Lets onPageSelected ignore the selection this switchPage call causes; the finally clears
        // it even if switchPage throws.
        selectingBySwipe = true
        try {
            switchPage(step)
        } finally {
            selectingBySwipe = false
        }
        // Abandons the transition if switchPage did not land on the expected page or swipes were
        // disabled.
        if (!swipeEnabled() || currentPage() != page) {
            resetSwipe()
            return
        }
        invalidate()
    }

    /**
     * Runs before each frame while waiting; keeps waiting until pageReady, then uses the cached
     * target snapshot or captures the new page with offset 0, resetting if capture fails.
     */
    private fun checkReadyFrame() {
        if (!waitingForTarget) {
            return
        }
        val page = targetPage ?: return resetSwipe()
        if (!swipeEnabled() || currentPage() != page) {
            resetSwipe()
            return
        }
        if (!pageReady(page)) {
            return
        }
        targetPreview ?: capturePreview(page).also {
            targetPreview = it
            offset = 0f
        } ?: return resetSwipe()
        // For step 1 the source slides to -width, bringing the target, drawn at offset + width, to
        // 0.
        startSettle(-step * width.toFloat())
    }

    private fun startSettle(destination: Float) {
        waitingForTarget = false
        removeReadyListener()
        // Commit at T sets the deadline to T+800; if the target is ready at T+700 only 100 ms
        // remain.
        val remaining = if (deadlineAt == 0L) 220L else
            deadlineAt - SystemClock.uptimeMillis()
        if (remaining <= 0L) {
            resetSwipe()
            return
        }
        val session = generation
        // Width 1000, from -300 to -1000: 700/1000 × 220 = 154 ms, kept in 80..220 and then cut to
        // the remaining budget.
        val proportionalDuration = (220f * (abs(destination - offset) / width.coerceAtLeast(1)))
            .toLong()
            .coerceIn(80L, 220L)
        val duration = minOf(proportionalDuration, remaining)
        animator = ValueAnimator.ofFloat(offset, destination).apply {
            this.duration = duration
            interpolator = DecelerateInterpolator()
            addUpdateListener {
                if (generation == session) {
                    offset = it.animatedValue as Float
                    invalidate()
                }
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    if (generation == session) {
                        animator = null
                        // Both a completed commit and a snap-back end here, returning to the live
                        // children.
                        resetSwipe()
                    }
                }
            })
        }
        animator?.start()
    }

    override fun dispatchDraw(canvas: Canvas) {
        val source = sourcePreview
        // Live children draw normally unless a drag or settle has a source snapshot.
        if (source == null || !dragging && !settling) {
            super.dispatchDraw(canvas)
            return
        }
        canvas.drawColor(previewBackgroundColor)
        val target = targetPreview
        if (target == null) {
            drawPreview(canvas, source, 0f)
            return
        }
        drawPreview(canvas, source, offset)
        // The target sits one width beyond the source on the step side: to the right for step 1.
        drawPreview(canvas, target, offset + step * width)
    }

    private fun drawPreview(canvas: Canvas, bitmap: Bitmap, x: Float) {
        // The downscaled bitmap is stretched back to the full view size.
        previewBounds.set(x, 0f, x + width, height.toFloat())
        canvas.drawBitmap(bitmap, null, previewBounds, previewPaint)
    }

    private fun capturePreview(page: Int): Bitmap? {
        val content = getChildAt(0) ?: return null
        if (page !in previews.indices || width <= 0 || height <= 0 || !content.isLaidOut) {
            return null
        }
        val captureStarted = SystemClock.elapsedRealtimeNanos()
        // Downscale so the snapshot never exceeds the pixel budget.
        val budgetScale = sqrt(MAX_PREVIEW_PIXELS.toDouble() / (width.toDouble() * height))
        val scale = minOf(1.0, budgetScale)
        // A 1080×2400 view (2,592,000 px) gives scale ≈0.538 and a 580×1290 bitmap of 748,200 px;
        // coerceAtMost guards rounding up past the budget.
        val previewWidth = (width * scale).toInt().coerceIn(1, MAX_PREVIEW_PIXELS)
        val previewHeight = (height * scale).toInt().coerceAtLeast(1)
            .coerceAtMost(MAX_PREVIEW_PIXELS / previewWidth)
        // A cached bitmap of the right size is reused; one of another size is recycled.
        var preview = previews[page]
        if (preview != null &&
            (preview.bitmap.width != previewWidth || preview.bitmap.height != previewHeight)
        ) {
            preview.bitmap.recycle()
            previews[page] = null
            preview = null
        }
        val snapshot = if (preview == null) {
            preview = try {
                Preview(
                    Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.RGB_565)
                )
            } catch (_: OutOfMemoryError) {
                // An allocation failure yields no snapshot; commitSwipe then switches pages
                // without animation.
                return null
            }
            previews[page] = preview
            preview
        } else {
            preview
        }
        return try {
            // Erasing first makes areas the content leaves unpainted show the background color.
            snapshot.bitmap.eraseColor(previewBackgroundColor)
            val canvas = Canvas(snapshot.bitmap)
            canvas.scale(previewWidth / width.toFloat(), previewHeight / height.toFloat())
            content.draw(canvas)
            snapshot.valid = true
            snapshot.bitmap
        } catch (_: RuntimeException) {
            // A failed draw keeps the bitmap for reuse but marks it unusable.
            snapshot.valid = false
            null
        } catch (_: OutOfMemoryError) {
            snapshot.valid = false
            null
        } finally {
            val elapsedNanos = SystemClock.elapsedRealtimeNanos() - captureStarted
            // Captures taking 24 ms or more are logged.
            if (elapsedNanos >= 24_000_000L) {
                AppLog.w(
                    "tab_preview_capture_slow",
                    "page=$page pixels=${previewWidth * previewHeight} " +
                        "elapsed_ms=${elapsedNanos / 1_000_000.0}"
                )
            }
        }
    }

    fun onPageSelected(page: Int) {
        // Only a selection caused by this host's own swipe to its target is ignored; any other
        // selection aborts the gesture.
        if (selectingBySwipe && targetPage == page) return
        resetSwipe()
    }

    /**
     * Invalidating lets the pre-draw check run again when the awaited page reports a new frame.
     */
    fun notifyPageFrameChanged(page: Int) {
        previews.getOrNull(page)?.valid = false
        if (waitingForTarget && targetPage == page) {
            invalidate()
        }
    }

    /**
     * Keeps the bitmaps allocated for reuse but stops them being used as neighbours.
     */
    fun markPreviewsStale() {
        previews.forEach { it?.valid = false }
    }

    /**
     * tabsAtBottom starts null, so the first call always clears.
     */
    fun setTabsAtBottom(bottom: Boolean) {
        if (tabsAtBottom == bottom) {
            return
        }
        tabsAtBottom = bottom
        clearPreviews()
    }

    /**
     * Resetting first drops the drawing references before their bitmaps are recycled.
     */
    fun clearPreviews() {
        resetSwipe()
        previews.indices.forEach { index ->
            previews[index]?.bitmap?.recycle()
            previews[index] = null
        }
    }

    fun resetSwipe() {
        // Incremented before cancel so the onAnimationEnd that cancel triggers sees a mismatched
        // session and does not reset again.
        generation++
        animator?.cancel()
        animator = null
        removeCallbacks(timeout)
        removeReadyListener()
        eligible = false
        dragging = false
        settling = false
        consumeResetGesture = false
        waitingForTarget = false
        selectingBySwipe = false
        deadlineAt = 0L
        offset = 0f
        step = 0
        nextPage = null
        previousPage = null
        targetPage = null
        sourcePreview = null
        nextPreview = null
        previousPreview = null
        targetPreview = null
        getChildAt(0)?.animate()?.cancel()
        getChildAt(0)?.translationX = 0f
        parent?.requestDisallowInterceptTouchEvent(false)
        invalidate()
    }

    private fun removeReadyListener() {
        // Uses the observer captured at registration, which may differ from the current one; a
        // dead observer is skipped because it can no longer be modified.
        readinessObserver?.takeIf { it.isAlive }?.removeOnPreDrawListener(readyDraw)
        readinessObserver = null
    }

    override fun requestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
        // While a gesture is eligible but not yet a drag, child requests are ignored so this view
        // can still claim a horizontal swipe.
        if (disallowIntercept && eligible && !dragging) return
        super.requestDisallowInterceptTouchEvent(disallowIntercept)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Every layout marks the current page's snapshot stale.
        notifyPageFrameChanged(currentPage())
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Snapshot dimensions derive from the view size, so any size change discards them.
        if (w != oldw || h != oldh) {
            clearPreviews()
        }
        super.onSizeChanged(w, h, oldw, oldh)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        clearPreviews()
        super.onConfigurationChanged(newConfig)
    }

    override fun onDetachedFromWindow() {
        clearPreviews()
        super.onDetachedFromWindow()
    }

    /**
     * Follows the topmost visible child under the point, translating coordinates by the parent's
     * scroll, and reports true if any view on that path is editable, a seek bar, selectable text
     * or horizontally scrollable.
     */
    private fun hasHorizontalControl(view: View, x: Float, y: Float): Boolean {
        if (view is EditText ||
            view is SeekBar ||
            view is TextView && view.isTextSelectable ||
            view != this && (view.canScrollHorizontally(-1) || view.canScrollHorizontally(1))
        ) {
            return true
        }
        if (view !is ViewGroup) {
            return false
        }
        for (i in view.childCount - 1 downTo 0) {
            val child = view.getChildAt(i)
            val childX = x + view.scrollX - child.left
            val childY = y + view.scrollY - child.top
            if (child.visibility == View.VISIBLE &&
                childX >= 0f && childX < child.width &&
                childY >= 0f && childY < child.height
            ) {
                return hasHorizontalControl(child, childX, childY)
            }
        }
        return false
    }

    private companion object {
        /**
         * Upper bound on pixels per snapshot bitmap.
         */
        const val MAX_PREVIEW_PIXELS = 750_000
        /**
         * Total time allowed from commit to the end of the settle.
         */
        const val MAX_TRANSITION_MILLIS = 800L
    }
}
