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
     * One Totals per stage, indexed by ordinal, so every WorkStage has a slot from the start.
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
        val t = stages[stage.ordinal]
        t.calls++
        t.wallNs += wallNs.coerceAtLeast(0L)
        // Uses the raw wallNs, unlike the sum. On a tie the earlier call keeps the peak operation
        // and package.
        if (wallNs > t.maxNs) {
            t.maxNs = wallNs
            t.peakOperation = operation
            t.peakPackage = packageName
        }
        t.cpuNs += cpuNs.coerceAtLeast(0L)
        if (queueNs > t.queueMaxNs) {
            t.queueMaxNs = queueNs
            t.queueOperation = operation
            t.queuePackage = packageName
        }
        if (failed) t.exceptions++
        val slow = wallNs >= 50_000_000L || queueNs >= 50_000_000L || failed
        if (!slow) return false
        val last = t.lastWarningNs
        // Counters are already updated, so only the warning is skipped. If the last warning was at
        // 2_000_000_000 ns, then 2_999_999_999 ns returns false and 3_000_000_000 ns returns true.
        if (last != null && nowNs - last < 1_000_000_000L) return false
        t.lastWarningNs = nowNs
        return true
    }

    @Synchronized
    fun snapshot(): List<Snapshot> = WorkStage.entries.mapNotNull { stage ->
        val t = stages[stage.ordinal]
        // Stages never recorded are left out, so the list may be empty.
        if (t.calls == 0L) null
        else Snapshot(
            stage, t.calls, t.wallNs, t.maxNs, t.cpuNs,
            t.queueMaxNs, t.exceptions, t.peakOperation, t.peakPackage,
            t.queueOperation, t.queuePackage
        )
    }
}
