/*
 * Accumulates, for each stage, call counts, wall and CPU time sums, peak durations and failure
 * counts, and keeps the operation and package seen at the wall-time and queue-time peaks. Callers
 * report each finished call to record. record and snapshot share one lock, so a snapshot never
 * sees a half-applied call. snapshot copies only stages that have calls.
 */
package io.github.rennetor.scopeview

/**
 * Per-stage work aggregates. [record] reports whether a slow or failed call should be warned
 * about, at most once per second for each stage.
 */
internal class WorkStageStats {
    data class Snapshot(
        val stage: WorkStage,
        val calls: Long,
        val wallNs: Long,
        val maxNs: Long,
        val cpuNs: Long,
        val queueMaxNs: Long,
        val exceptions: Long,
        val peakOperation: OperationContextToken?,
        val peakPackage: String?,
        val queueOperation: OperationContextToken?,
        val queuePackage: String?
    )

    private class Totals {
        var calls = 0L
        var wallNs = 0L
        var maxNs = 0L
        var cpuNs = 0L
        var queueMaxNs = 0L
        var exceptions = 0L
        var lastWarningNs: Long? = null
        var peakOperation: OperationContextToken? = null
        var peakPackage: String? = null
        var queueOperation: OperationContextToken? = null
        var queuePackage: String? = null
    }

    /**
     * One Totals per WorkStage, indexed by ordinal, so the array length follows WorkStage.entries.
     */
    private val stages = Array(WorkStage.entries.size) { Totals() }

    @Synchronized
    fun record(
        stage: WorkStage,
        wallNs: Long,
        cpuNs: Long,
        queueNs: Long,
        failed: Boolean,
        nowNs: Long,
        operation: OperationContextToken? = null,
        packageName: String? = null
    ): Boolean {
        val totals = stages[stage.ordinal]
        totals.calls++
        totals.wallNs += wallNs.coerceAtLeast(0L)
        // Peaks compare raw wallNs, unlike the coerced sum; only a strictly greater value replaces
        // the peak, so ties keep the earlier operation.
        if (wallNs > totals.maxNs) {
            totals.maxNs = wallNs
            totals.peakOperation = operation
            totals.peakPackage = packageName
        }
        totals.cpuNs += cpuNs.coerceAtLeast(0L)
        if (queueNs > totals.queueMaxNs) {
            totals.queueMaxNs = queueNs
            totals.queueOperation = operation
            totals.queuePackage = packageName
        }
        if (failed) totals.exceptions++
        val slow = wallNs >= 50_000_000L || queueNs >= 50_000_000L || failed
        if (!slow) return false
        val last = totals.lastWarningNs
        // Throttles per stage: with last at 1_000_000_000 and nowNs at 1_500_000_000, the 0.5 s
        // gap suppresses the warning; the first slow call warns.
        if (last != null && nowNs - last < 1_000_000_000L) return false
        totals.lastWarningNs = nowNs
        return true
    }

    @Synchronized
    fun snapshot(): List<Snapshot> = WorkStage.entries.mapNotNull { stage ->
        val totals = stages[stage.ordinal]
        if (totals.calls == 0L) null
        else Snapshot(
            stage, totals.calls, totals.wallNs, totals.maxNs, totals.cpuNs,
            totals.queueMaxNs, totals.exceptions, totals.peakOperation, totals.peakPackage,
            totals.queueOperation, totals.queuePackage
        )
    }
}
