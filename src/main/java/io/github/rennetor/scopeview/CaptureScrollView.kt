/*
 * A ScrollView that passes vertical scroll requests made while its window lacks focus to AppLog.i.
 * It also hands the platform copies of each scroll capture target that ScrollView finds, with the
 * callback wrapped in CaptureSessionCallback, so beginCapture and endCapture run around each
 * capture session.
 */
package io.github.rennetor.scopeview

import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import android.view.ScrollCaptureTarget
import android.widget.ScrollView
import java.util.function.Consumer

/**
 * Scroll view that wraps its scroll capture targets to report when a capture begins and ends.
 */
internal class CaptureScrollView(
    context: Context,
    private val beginCapture: () -> Unit,
    private val endCapture: () -> Unit
) : ScrollView(context) {
    override fun scrollBy(x: Int, y: Int) {
        // The actual value is scrollY after the call minus before, so it can be smaller than
        // requested when the scroll stops at the content edge.
        val before = scrollY
        super.scrollBy(x, y)
        if (y != 0 && isShown && !hasWindowFocus()) {
            AppLog.i(
                "ui_unfocused_scroll_by",
                "view=scroll requested=$y actual=${scrollY - before} y=$scrollY viewport=$height"
            )
        }
    }

    override fun onScrollCaptureSearch(
        visible: Rect,
        offset: Point,
        targets: Consumer<ScrollCaptureTarget>
    ) {
        // Rect and Point are copied rather than shared with the target from super, while the
        // containing view stays the same.
        super.onScrollCaptureSearch(visible, offset) { target ->
            targets.accept(
                ScrollCaptureTarget(
                    target.containingView,
                    Rect(target.localVisibleRect),
                    Point(target.positionInWindow),
                    CaptureSessionCallback(
                        delegate = target.callback,
                        beginCapture = beginCapture,
                        endCapture = endCapture
                    )
                )
            )
        }
    }
}
