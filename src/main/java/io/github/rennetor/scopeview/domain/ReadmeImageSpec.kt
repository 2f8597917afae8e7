/*
 * Carries one README image's key, source URL, alt text and optional pixel size.
 */
package io.github.rennetor.scopeview.domain

data class ReadmeImageSpec(
    val key: String,
    val sourceUrl: String,
    val alt: String,
    val widthPx: Int?,
    val heightPx: Int?,
)
