/*
 * Writes this app's recent process exits from ActivityManager as one plain text header followed by
 * JSON lines. writeTo fetches up to four records for the package, keeps those whose realUid equals
 * the current uid, and passes each one to writeExit. writeExit emits a process_exit line and, for
 * an ANR, an anr_trace line plus one anr_trace_line per trace line. Each getter is wrapped, so a
 * throwing field becomes "unknown" instead of dropping the record. An exception escaping the main
 * try is reported as an unavailable process_exit_history line.
 */
package io.github.rennetor.scopeview

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import java.io.Writer
import java.time.Instant
import org.json.JSONObject

internal object ProcessExitDiagnostics {
    fun writeTo(
        context: Context,
        writer: Writer,
        estimatedBootWallTimeMs: Long? = null,
    ) {
        try {
            // checkNotNull throws IllegalStateException when the service is missing, and the catch
            // below turns that into available=false.
            val manager = checkNotNull(context.getSystemService(ActivityManager::class.java))
            // Only the most recent exit records of this package, restricted to our own uid.
            val exits = manager.getHistoricalProcessExitReasons(context.packageName, 0, 4)
                .filter { runCatching { it.realUid == android.os.Process.myUid() }.getOrDefault(false) }
            // The header is plain text, not JSON, so a line-by-line JSON reader has to skip it.
            writer.append("Recent process exits (system history; traces may be unavailable)").append('\n')
            // The timestamp is read once under runCatching; if the getter fails, null is passed
            // and the time fields become "unknown".
            exits.forEach { exit -> writeExit(writer, exit, runCatching { exit.timestamp }.getOrNull(), estimatedBootWallTimeMs) }
            // The summary comes after the records, and recordCount counts the uid-filtered list,
            // not what the system returned.
            writer.append(
                JSONObject()
                    .put("type", "process_exit_history")
                    .put("available", true)
                    .put("recordCount", exits.size)
                    .toString(),
            ).append('\n')
        } catch (cause: Exception) {
            // Records already written stay in the writer, so this line can follow partial output.
            // Only the exception class name is kept.
            writer.append(
                JSONObject()
                    .put("type", "process_exit_history")
                    .put("available", false)
                    .put("failure", cause.javaClass.simpleName)
                    .toString(),
            ).append('\n')
        }
    }

    private fun writeExit(
        writer: Writer,
        exit: ApplicationExitInfo,
        timestampMillis: Long?,
        estimatedBootWallTimeMs: Long?,
    ) {
        // If this read fails, reason is null, so reason and reasonName become "unknown" and the
        // ANR section below is skipped.
        val reason = runCatching { exit.reason }.getOrNull()
        val wallTime = timestampMillis?.let { runCatching { Instant.ofEpochMilli(it).toString() }.getOrDefault("unknown") } ?: "unknown"
        // For example, a timestamp of 1000 with an estimated boot time of 2000 gives "before";
        // equal values give "after".
        val bootRelation = timestampMillis?.let { bootRelation(it, estimatedBootWallTimeMs) } ?: "unknown"
        // A field that cannot be read is stored as the string "unknown", so a numeric field can
        // change type between records.
        writer.append(
            JSONObject()
                .put("type", "process_exit")
                .put("timestampMillis", timestampMillis ?: "unknown")
                .put("wallTime", wallTime)
                .put("bootRelation", bootRelation)
                .put("reason", reason ?: "unknown")
                .put("reasonName", reason?.let { processExitReasonName(it) } ?: "unknown")
                .put("subReason", "unknown")
                .put("status", readOrUnknown { exit.status })
                .put("pid", readOrUnknown { exit.pid })
                .put("importance", readOrUnknown { exit.importance })
                .put("importanceName", runCatching { processExitImportanceName(exit.importance) }.getOrDefault("unknown"))
                .put("process", runCatching { LogFormatting.sanitize(exit.processName.orEmpty(), 320) }.getOrDefault("unknown"))
                .put("description", runCatching { LogFormatting.sanitize(exit.description.orEmpty(), 400) }.getOrDefault("unknown"))
                .put("pssKb", readOrUnknown { exit.pss })
                .put("rssKb", readOrUnknown { exit.rss })
                .toString(),
        ).append('\n')

        if (reason != ApplicationExitInfo.REASON_ANR) return
        try {
            // use closes the stream even when read throws. A null stream leaves trace null, which
            // gives available=false with no trace lines.
            val trace = exit.traceInputStream?.use(BoundedExitTrace::read)
            // exit.timestamp is not guarded here; if it throws, the catch below writes the failure
            // line instead.
            writer.append(
                JSONObject()
                    .put("type", "anr_trace")
                    .put("timestampMillis", exit.timestamp)
                    .put("available", trace != null)
                    .put("truncated", trace?.truncated ?: false)
                    .toString(),
            ).append('\n')
            // Each line is passed through LogFormatting.sanitize with a limit of 1000.
            trace?.text?.lineSequence()?.forEach { line ->
                writer.append(
                    JSONObject()
                        .put("type", "anr_trace_line")
                        .put("text", LogFormatting.sanitize(line, 1000))
                        .toString(),
                ).append('\n')
            }
        } catch (cause: Exception) {
            // A failure partway through writing the trace leaves the earlier anr_trace_line
            // entries in place, followed by this second anr_trace line.
            writer.append(
                JSONObject()
                    .put("type", "anr_trace")
                    .put("available", false)
                    .put("failure", cause.javaClass.simpleName)
                    .toString(),
            ).append('\n')
        }
    }

    private fun bootRelation(timestampMs: Long, estimatedBootWallTimeMs: Long?): String =
        when {
            estimatedBootWallTimeMs == null -> "unknown"
            timestampMs < estimatedBootWallTimeMs -> "before"
            else -> "after"
        }

    /**
     * getOrNull cannot tell a thrown getter from one that returned null, so both become "unknown".
     */
    private inline fun readOrUnknown(read: () -> Any?): Any =
        runCatching(read).getOrNull() ?: "unknown"

    /**
     * Applies the same fallback as readOrUnknown but puts the value into the object under the
     * given name.
     */
    private inline fun JSONObject.putReading(
        name: String,
        read: () -> Any?,
    ): JSONObject = put(name, runCatching(read).getOrNull() ?: "unknown")
}

/**
 * Names follow the ApplicationExitInfo.REASON_* constants; a value this release doesn't know keeps
 * its number, so a newer reason is still told apart.
 */
internal fun processExitReasonName(reason: Int): String = when (reason) {
    ApplicationExitInfo.REASON_UNKNOWN -> "unknown"
    ApplicationExitInfo.REASON_EXIT_SELF -> "exit_self"
    ApplicationExitInfo.REASON_SIGNALED -> "signaled"
    ApplicationExitInfo.REASON_LOW_MEMORY -> "low_memory"
    ApplicationExitInfo.REASON_CRASH -> "crash"
    ApplicationExitInfo.REASON_CRASH_NATIVE -> "crash_native"
    ApplicationExitInfo.REASON_ANR -> "anr"
    ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "initialization_failure"
    ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "permission_change"
    ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "excessive_resource_usage"
    ApplicationExitInfo.REASON_USER_REQUESTED -> "user_requested"
    ApplicationExitInfo.REASON_USER_STOPPED -> "user_stopped"
    ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "dependency_died"
    ApplicationExitInfo.REASON_OTHER -> "other"
    ApplicationExitInfo.REASON_FREEZER -> "freezer"
    ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE -> "package_state_change"
    ApplicationExitInfo.REASON_PACKAGE_UPDATED -> "package_updated"
    else -> "reason_$reason"
}

/**
 * Names follow ActivityManager.RunningAppProcessInfo.IMPORTANCE_* at the time the process died.
 */
@Suppress("DEPRECATION")
internal fun processExitImportanceName(importance: Int): String = when (importance) {
    // Values are matched exactly; any value not listed becomes "importance_" followed by its
    // number, so it stays distinguishable.
    ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND -> "foreground"
    ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE -> "foreground_service"
    ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE -> "visible"
    ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE -> "perceptible"
    ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE -> "service"
    ActivityManager.RunningAppProcessInfo.IMPORTANCE_TOP_SLEEPING -> "top_sleeping"
    ActivityManager.RunningAppProcessInfo.IMPORTANCE_CANT_SAVE_STATE -> "cant_save_state"
    ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED -> "cached"
    ActivityManager.RunningAppProcessInfo.IMPORTANCE_GONE -> "gone"
    else -> "importance_$importance"
}
