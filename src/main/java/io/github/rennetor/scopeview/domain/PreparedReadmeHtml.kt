/*
 * Pairs prepared readme HTML with a list of image specs.
 */
package io.github.rennetor.scopeview.domain

data class PreparedReadmeHtml(
    val html: String,
    val images: List<ReadmeImageSpec>,
)
