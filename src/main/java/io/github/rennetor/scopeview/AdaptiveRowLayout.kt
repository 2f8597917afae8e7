/*
 * Lays out exactly two children side by side and turns them into a vertical stack when a bounded
 * width is too narrow for one row. Each onMeasure estimates the row's required width from
 * naturalWidth of both children, then lets LinearLayout measure normally. When the stack-or-row
 * decision changes, configureChildren first rewrites orientation, gravity and every child's layout
 * params. The stacked field remembers the last decision, so params are rewritten only when it
 * flips.
 */
package io.github.rennetor.scopeview

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import kotlin.math.max
import kotlin.math.roundToInt

internal class AdaptiveRowLayout(
    context: Context,
    private val preferredLeadingWidth: Int,
    private val spacing: Int,
    private val equalHorizontalChildren: Boolean = false,
    private val stackedTrailingWidth: Int = ViewGroup.LayoutParams.WRAP_CONTENT,
    private val horizontalChildGravity: Int = Gravity.NO_GRAVITY
) : LinearLayout(context) {
    /**
     * Null until the first two-child measure, so that pass always runs configureChildren.
     */
    private var stacked: Boolean? = null

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (childCount == 2) {
            val leading = naturalWidth(getChildAt(0))
            val trailing = naturalWidth(getChildAt(1))
            // The spacing counts only when both children have width; an empty child adds no gap.
            val gap = if (leading > 0 && trailing > 0) spacing else 0
            val available = (MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight).coerceAtLeast(0)
            // The preferred leading width grows with the user's font scale, e.g. 120 at fontScale
            // 1.3 gives 156.
            val fontScaledLeading = (preferredLeadingWidth * resources.configuration.fontScale).roundToInt()
            val requiredWidth = if (equalHorizontalChildren) {
                // Equal children each need the wider one's width, e.g. widths 80 and 50 with gap 8
                // need 168.
                max(leading, trailing) * 2 + gap
            } else {
                // The leading child is weighted in a row and can shrink, so it counts at most its
                // scaled preference, e.g. 200 capped to 156, plus trailing 60 and gap 8, needs
                // 224.
                leading.coerceAtMost(fontScaledLeading) + trailing + gap
            }
            // Stack the children vertically only when the width is bounded and too narrow for one row.
            val shouldStack = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED &&
                available < requiredWidth
            // Assigning layoutParams requests a new layout, so rewriting only on a change avoids
            // repeated relayouts.
            if (stacked != shouldStack) configureChildren(shouldStack)
        }
        // Runs after configureChildren so this measure already uses the new params.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    private fun configureChildren(shouldStack: Boolean) {
        stacked = shouldStack
        orientation = if (shouldStack) VERTICAL else HORIZONTAL
        gravity = if (shouldStack) Gravity.START else Gravity.CENTER_VERTICAL
        for (index in 0 until childCount) {
            val child = getChildAt(index)
            val params = child.layoutParams as? LayoutParams ?: LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
            )
            // In a row, width 0 with weight 1 makes the weighted children share the leftover
            // space.
            params.width = when {
                shouldStack && index == 0 -> LayoutParams.MATCH_PARENT
                shouldStack -> stackedTrailingWidth
                equalHorizontalChildren || index == 0 -> 0
                else -> LayoutParams.WRAP_CONTENT
            }
            params.height = LayoutParams.WRAP_CONTENT
            params.weight = if (!shouldStack && (equalHorizontalChildren || index == 0)) 1f else 0f
            params.gravity = when {
                shouldStack && index == 1 -> Gravity.END
                shouldStack -> Gravity.NO_GRAVITY
                else -> horizontalChildGravity
            }
            // The spacing moves from a start margin in the row to a top margin in the stack.
            params.marginStart = if (!shouldStack && index == 1) spacing else 0
            params.topMargin = if (shouldStack && index == 1) spacing else 0
            child.layoutParams = params
        }
    }
}
