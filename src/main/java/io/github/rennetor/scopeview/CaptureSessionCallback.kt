/*
 * Wraps a ScrollCaptureCallback, passing every call through to the delegate while driving
 * beginCapture and endCapture. The active flag pairs them: beginCapture runs only on an
 * uncancelled start. finish calls endCapture once, either just before the delegate's end
 * completion runs ready or when start or end throws.
 */
package io.github.rennetor.scopeview

import android.graphics.Rect
import android.os.CancellationSignal
import android.view.ScrollCaptureCallback
import android.view.ScrollCaptureSession
import java.util.function.Consumer

/**
 * Forwards scroll capture to a delegate and reports when a capture session begins and ends.
 */
internal class CaptureSessionCallback(
    private val delegate: ScrollCaptureCallback,
    private val beginCapture: () -> Unit,
    private val endCapture: () -> Unit
) : ScrollCaptureCallback {
    /**
     * Guards against a second beginCapture on a repeated start and against endCapture without a
     * matching begin.
     */
    private var active = false

    override fun onScrollCaptureSearch(
        signal: CancellationSignal,
        ready: Consumer<Rect>
    ) = delegate.onScrollCaptureSearch(signal, ready)

    override fun onScrollCaptureStart(
        session: ScrollCaptureSession,
        signal: CancellationSignal,
        ready: Runnable
    ) {
        // A cancelled start still reaches the delegate but begins nothing, so a later finish does
        // nothing.
        if (!signal.isCanceled && !active) {
            active = true
            beginCapture()
        }
        try {
            delegate.onScrollCaptureStart(session, signal, ready)
        } catch (error: Exception) {
            // The end callback may never arrive if starting fails, so finish the session here.
            finish()
            throw error
        }
    }

    override fun onScrollCaptureImageRequest(
        session: ScrollCaptureSession,
        signal: CancellationSignal,
        area: Rect,
        complete: Consumer<Rect>
    ) = delegate.onScrollCaptureImageRequest(session, signal, area, complete)

    override fun onScrollCaptureEnd(ready: Runnable) {
        try {
            // finish runs inside the delegate's completion and before ready, so endCapture follows
            // the delegate's own ending.
            delegate.onScrollCaptureEnd {
                finish()
                ready.run()
            }
        } catch (error: Exception) {
            // If the delegate throws before calling back, endCapture still runs; if it already
            // called back, active is false and finish does nothing.
            finish()
            throw error
        }
    }

    private fun finish() {
        if (!active) return
        active = false
        endCapture()
    }
}
