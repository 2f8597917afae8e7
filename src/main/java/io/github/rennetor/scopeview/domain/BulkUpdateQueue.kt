/*
 * Runs a bulk-update plan one item at a time, keeping a per-item status list in plan order and
 * reporting a copy to onProgress after every change. Entries start as SKIPPED or PENDING, pass
 * through RUNNING to SUCCESS, SIMULATED or FAILED, or become CANCELLED if a cancel is seen first;
 * a summary and a final event with isRunning false close the run.
 */
package io.github.rennetor.scopeview.domain

/**
 * Executes a ready bulk-update plan serially and collects per-item outcomes.
 *
 * The injected executor performs each update; in dry-run mode it is never called.
 */
class BulkUpdateQueue {
    fun run(
        plan: BulkUpdatePlan,
        mode: BulkUpdateMode,
        execute: (BulkUpdatePlanItem) -> BulkUpdateOutcome,
        isCancelled: () -> Boolean = { false },
        onProgress: (BulkUpdateProgress) -> Unit = {},
    ): BulkUpdateSummary {
        // Fails before any event is emitted or any item executed.
        require(plan.isReady) { "Every item that needs user input must be selected or explicitly skipped." }

        // Shares indices with plan.items, so progress[index] always describes the item at the same
        // position.
        val progress = plan.items.map { item ->
            BulkUpdateItemProgress(
                packageName = item.module.packageName,
                status = if (item.selection == BulkAssetSelection.SKIPPED) {
                    BulkUpdateItemStatus.SKIPPED
                } else {
                    BulkUpdateItemStatus.PENDING
                },
            )
        }.toMutableList()
        emit(onProgress, mode, progress, isCancelled, currentPackageName = null, isRunning = true)

        for (index in plan.items.indices) {
            val item = plan.items[index]
            // Skipped items bypass the cancel check, so they stay SKIPPED and never turn
            // CANCELLED.
            if (progress[index].status == BulkUpdateItemStatus.SKIPPED) {
                continue
            }
            // Cancellation is seen only between items, so a running item finishes; e.g. five items
            // with a cancel seen before the third turn entries three to five CANCELLED unless
            // skipped.
            if (isCancelled()) {
                for (pendingIndex in progress.indices) {
                    if (progress[pendingIndex].status == BulkUpdateItemStatus.PENDING) {
                        progress[pendingIndex] = progress[pendingIndex].copy(status = BulkUpdateItemStatus.CANCELLED)
                    }
                }
                emit(onProgress, mode, progress, isCancelled, currentPackageName = null, isRunning = true)
                break
            }
            // Clears reason so a RUNNING entry carries no text from before.
            progress[index] = progress[index].copy(status = BulkUpdateItemStatus.RUNNING, reason = null)
            emit(onProgress, mode, progress, isCancelled, item.module.packageName, isRunning = true)
            val outcome = if (mode == BulkUpdateMode.DRY_RUN) {
                BulkUpdateOutcome.simulated()
            } else {
                // A thrown exception becomes a FAILED outcome whose reason is its simple class
                // name, and the loop goes on to the next item.
                runCatching { execute(item) }
                    .getOrElse { BulkUpdateOutcome.failed(it::class.java.simpleName) }
            }
            progress[index] = progress[index].copy(
                status = when (outcome.kind) {
                    BulkUpdateOutcomeKind.SUCCESS -> BulkUpdateItemStatus.SUCCESS
                    BulkUpdateOutcomeKind.SIMULATED -> BulkUpdateItemStatus.SIMULATED
                    BulkUpdateOutcomeKind.FAILED -> BulkUpdateItemStatus.FAILED
                },
                reason = outcome.reason,
            )
            emit(onProgress, mode, progress, isCancelled, currentPackageName = null, isRunning = true)
        }

        // The summary is taken before the final event is sent.
        val summary = BulkUpdateProgress(
            mode = mode,
            items = progress.toList(),
            currentPackageName = null,
            isRunning = false,
        ).summary()
        emit(onProgress, mode, progress, isCancelled, currentPackageName = null, isRunning = false)
        return summary
    }

    /**
     * toList hands each listener a snapshot that later in-place updates do not change, and
     * cancelRequested is read fresh for every event.
     */
    private fun emit(
        onProgress: (BulkUpdateProgress) -> Unit,
        mode: BulkUpdateMode,
        progress: List<BulkUpdateItemProgress>,
        isCancelled: () -> Boolean,
        currentPackageName: String?,
        isRunning: Boolean,
    ) {
        onProgress(
            BulkUpdateProgress(
                mode = mode,
                items = progress.toList(),
                currentPackageName = currentPackageName,
                cancelRequested = isCancelled(),
                isRunning = isRunning,
            ),
        )
    }
}
