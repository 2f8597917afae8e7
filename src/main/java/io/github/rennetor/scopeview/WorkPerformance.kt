/*
 * Times named work stages and keeps per-stage statistics in a shared WorkStageStats. measure wraps
 * a block, takes its wall time, its CPU time on the calling thread and its queue wait, and records
 * them even when the block throws. When the record call reports a slow run, a warning is logged
 * under the captured operation. summary formats every recorded stage with the operation and
 * package context of its wall and queue peaks.
 */
package io.github.rennetor.scopeview

import android.os.Debug
import android.os.SystemClock
import java.util.Locale

internal object WorkPerformance {
    private val stats = WorkStageStats()

    /**
     * Uses the same clock as measure, so a value taken here at enqueue time can be passed as
     * queuedAtNs.
     */
    fun queuedNow(): Long = SystemClock.elapsedRealtimeNanos()

    fun <T> measure(
        stage: WorkStage,
        queuedAtNs: Long = 0L,
        operation: OperationContextToken? = AppLog.captureOperation(),
        packageName: String? = null,
        block: () -> T,
    ): T {
        val startNs = SystemClock.elapsedRealtimeNanos()
        val cpuStartNs = Debug.threadCpuTimeNanos()
        // Zero means the caller did not supply a queue time; otherwise clock skew is clamped, so
        // queued at 100 and started at 250 gives 150.
        val queueNs = if (queuedAtNs == 0L) 0L else (startNs - queuedAtNs).coerceAtLeast(0L)
        // Set only after the block returns, so a thrown exception is recorded as failed in finally
        // and then still propagates.
        var completed = false
        try {
            return block().also { completed = true }
        } finally {
            val endNs = SystemClock.elapsedRealtimeNanos()
            val wallNs = endNs - startNs
            // Thread CPU time covers only work done on this thread inside the block.
            val cpuNs = (Debug.threadCpuTimeNanos() - cpuStartNs).coerceAtLeast(0L)
            val failed = !completed
            val slow = stats.record(
                stage,
                wallNs,
                cpuNs,
                queueNs,
                failed,
                endNs,
                operation,
                packageName,
            )
            if (slow) {
                // The warning is logged under the operation captured when measure was called, not
                // the one current at completion.
                AppLog.withOperation(operation, "performance") {
                    AppLog.w(
                        "work_stage_slow",
                        "stage=${stage.name.lowercase(Locale.ROOT)} " +
                            "wall_ms=${wallNs / 1_000_000.0} " +
                            "cpu_ms=${cpuNs / 1_000_000.0} " +
                            "queue_ms=${queueNs / 1_000_000.0} " +
                            "thread=${Thread.currentThread().name} " +
                            "exception=$failed" +
                            (packageName?.let { " subject_package=$it" }.orEmpty()),
                    )
                }
            }
        }
    }

    /**
     * Each row gives average and peak wall time, total CPU time, worst queue wait and exception
     * count, converted to milliseconds.
     */
    fun summary(): String = stats.snapshot().joinToString("\n") { row ->
        "stage=${row.stage.name.lowercase(Locale.ROOT)} " +
            "calls=${row.calls} " +
            "wall_avg_ms=${row.wallNs / row.calls / 1_000_000.0} " +
            "wall_max_ms=${row.maxNs / 1_000_000.0} " +
            "cpu_total_ms=${row.cpuNs / 1_000_000.0} " +
            "queue_max_ms=${row.queueMaxNs / 1_000_000.0} " +
            "exceptions=${row.exceptions} " +
            "wall_peak_context=${contextSummary(row.peakOperation, row.peakPackage)} " +
            "queue_peak_context=${contextSummary(row.queueOperation, row.queuePackage)}"
    }

    private fun contextSummary(
        operation: OperationContextToken?,
        packageName: String?,
    ): String {
        // A null operation is shown as the background screen with "none" for its fields.
        val value = buildString {
            append("[screen=").append(operation?.screen ?: "background")
            append(" module=").append(operation?.modulePackageName ?: "none")
            append(" app=").append(operation?.appPackageName ?: "none")
            append(" package=").append(packageName ?: "none")
            append(" op_id=").append(operation?.id ?: "none")
            append(']')
        }
        return LogFormatting.sanitize(value, 900)
    }
}
