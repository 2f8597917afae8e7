/*
 * Per-status totals of a finished bulk-update run, plus a cancelled flag.
 */
package io.github.rennetor.scopeview.domain

data class BulkUpdateSummary(
    val mode: BulkUpdateMode,
    val totalCount: Int,
    val successCount: Int,
    val simulatedCount: Int,
    val failedCount: Int,
    val skippedCount: Int,
    val cancelledCount: Int,
    val cancelled: Boolean,
)
