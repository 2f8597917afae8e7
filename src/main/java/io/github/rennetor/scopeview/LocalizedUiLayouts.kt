package io.github.rennetor.scopeview

import android.view.View

import com.google.android.material.button.MaterialButton

/**
 * Long labels wrap over unlimited lines instead of being ellipsized.
 */
fun MaterialButton.useWrappingLabel(): MaterialButton = apply {
    isSingleLine = false
    maxLines = Int.MAX_VALUE
    ellipsize = null
}

/**
 * Returns the width the child needs when measured without constraints,
 * or 0 when it is gone.
 */
internal fun naturalWidth(child: View): Int {
    if (child.visibility == View.GONE) return 0
    // UNSPECIFIED ignores the zero size, so no limit applies.
    val spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
    child.measure(spec, spec)
    return child.measuredWidth
}
