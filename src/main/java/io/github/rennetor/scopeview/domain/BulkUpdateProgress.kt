package io.github.rennetor.scopeview.domain

data class BulkUpdateProgress(
    val mode: BulkUpdateMode,
    val items: List<BulkUpdateItemProgress>,
    val currentPackageName: String? = null,
    val cancelRequested: Boolean = false,
    val isRunning: Boolean = true,
) {
    val totalCount: Int get() = items.size
    /**
     * Every status except PENDING and RUNNING counts as completed, including FAILED, SKIPPED and
     * CANCELLED.
     */
    val completedCount: Int get() = items.count {
        it.status !in setOf(BulkUpdateItemStatus.PENDING, BulkUpdateItemStatus.RUNNING)
    }

    /**
     * The final flag is true when at least one item was cancelled.
     */
    fun summary() = BulkUpdateSummary(
        mode,
        totalCount,
        items.count { it.status == BulkUpdateItemStatus.SUCCESS },
        items.count { it.status == BulkUpdateItemStatus.SIMULATED },
        items.count { it.status == BulkUpdateItemStatus.FAILED },
        items.count { it.status == BulkUpdateItemStatus.SKIPPED },
        items.count { it.status == BulkUpdateItemStatus.CANCELLED },
        items.any { it.status == BulkUpdateItemStatus.CANCELLED },
    )
}
