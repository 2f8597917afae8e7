/*
 * Reports one package's status in a bulk update, with an optional reason.
 */
package io.github.rennetor.scopeview.domain

data class BulkUpdateItemProgress(
    val packageName: String,
    val status: BulkUpdateItemStatus,
    val reason: String? = null,
)
