/*
 * Lays out mode buttons in a grid that puts them all in one row when they fit and otherwise
 * switches to two columns. addModeButton places each new button by its index under the current
 * column count. onMeasure multiplies the widest button plus spacing by the button count and
 * compares that with the available width. If the chosen column count changed, configureColumns
 * rewrites every child's cell before GridLayout measures. Each button gets zero width and column
 * weight 1, so columns share the width evenly.
 */
package io.github.rennetor.scopeview

import android.content.Context
import android.view.View
import android.widget.GridLayout

class ResponsiveButtonGrid(
    context: Context,
    private val spacing: Int,
) : GridLayout(context) {
    private var configuredColumns = 4

    init {
        columnCount = 4
        rowCount = 1
        alignmentMode = ALIGN_MARGINS
        useDefaultMargins = false
    }

    fun addModeButton(button: View) {
        // The new button's index is the current childCount; with 4 columns and 4 buttons it lands
        // in row 1, so rowCount grows to 2.
        rowCount = maxOf(rowCount, childCount / configuredColumns + 1)
        addView(button, buttonLayoutParams(childCount, configuredColumns))
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (childCount > 0) {
            val buttonWidth = (0 until childCount).maxOf { index -> naturalWidth(getChildAt(index)) }
            val available = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
            val naturalRequiredWidth = buttonWidth + spacing
            // Fall back to two columns when all buttons do not fit side by side.
            val columns = if (
                MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED &&
                available.coerceAtLeast(0) < naturalRequiredWidth * childCount
            ) {
                // Three buttons 100 wide with spacing 8 need 108 * 3 = 324, which exceeds 300
                // available, giving 2.
                2
            } else {
                childCount
            }
            if (columns != configuredColumns) {
                configureColumns(columns)
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    private fun configureColumns(columns: Int) {
        configuredColumns = columns
        // Counts are cleared before children get new cells so old limits do not clash with new
        // indices.
        columnCount = UNDEFINED
        rowCount = UNDEFINED
        for (index in 0 until childCount) {
            getChildAt(index).layoutParams = buttonLayoutParams(index, columns)
        }
        columnCount = columns
        // Ceiling division: 3 buttons in 2 columns need 2 rows.
        rowCount = (childCount + columns - 1) / columns
    }

    private fun buttonLayoutParams(index: Int, columns: Int): LayoutParams =
        LayoutParams(
            spec(index / columns, 1, FILL),
            spec(index % columns, 1, FILL, 1f),
        ).apply {
            width = 0
            height = LayoutParams.WRAP_CONTENT
            setMargins(spacing / 2, spacing / 2, spacing / 2, spacing / 2)
        }
}
