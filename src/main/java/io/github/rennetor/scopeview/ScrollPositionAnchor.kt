/*
 * Holds a view key, its offset from the viewport top, and an optional text position, where -1
 * means none.
 */
package io.github.rennetor.scopeview

internal data class ScrollPositionAnchor(
    val key: String,
    val offset: Int,
    val textOffset: Int = -1,
)
