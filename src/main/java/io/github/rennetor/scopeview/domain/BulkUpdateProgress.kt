package io.github.rennetor.scopeview.domain

/**
 * Snapshot of a bulk run, made of per-item statuses plus run-level flags. Counts and the final
 * summary are computed from the items on every call instead of being stored.
 */
data class BulkUpdateProgress(
    val mode: BulkUpdateMode,
    val items: List<BulkUpdateItemProgress>,
    val currentPackageName: String? = null,
    val cancelRequested: Boolean = false,
    val isRunning: Boolean = true,
) {
    val totalCount: Int get() = items.size
    /**
     * Any status other than PENDING or RUNNING counts as done, so failures, skips and
     * cancellations also advance progress. For example, PENDING, SUCCESS, FAILED gives 2 of 3.
     */
    val completedCount: Int get() = items.count {
        it.status !in setOf(BulkUpdateItemStatus.PENDING, BulkUpdateItemStatus.RUNNING)
    }

    /**
     * cancelled is true when at least one item was cancelled.
     */
    fun summary() = BulkUpdateSummary(
        mode,
        totalCount,
        successCount = items.count { it.status == BulkUpdateItemStatus.SUCCESS },
        simulatedCount = items.count { it.status == BulkUpdateItemStatus.SIMULATED },
        failedCount = items.count { it.status == BulkUpdateItemStatus.FAILED },
        skippedCount = items.count { it.status == BulkUpdateItemStatus.SKIPPED },
        cancelledCount = items.count { it.status == BulkUpdateItemStatus.CANCELLED },
        cancelled = items.any { it.status == BulkUpdateItemStatus.CANCELLED },
    )
}
