/*
 * Posts or cancels the shortcut notification from a root process and records the outcome in shared
 * preferences. schedule runs every job on one background thread, so lastResult, lastRequest and
 * completedAt are only read and written there. Each job checks for root evidence, builds a
 * request, drops repeats, calls execute and then updates the root_active and root_blocked flags
 * and the local notification. execute starts app_process under su and reads a tagged status line
 * from its output. onRootGranted writes root_authorized before it schedules, so that job passes
 * the evidence check.
 */
package io.github.rennetor.scopeview.data

import android.content.Context
import android.os.SystemClock
import android.util.Base64
import io.github.rennetor.scopeview.AppLog
import io.github.rennetor.scopeview.R
import io.github.rennetor.scopeview.WorkPerformance
import io.github.rennetor.scopeview.WorkStage
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

internal object RootShortcutNotification {
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * The last status string from execute, empty before the first run; together with completedAt
     * it decides whether a repeated request is skipped.
     */
    private var lastResult = ""
    private var lastRequest: List<String>? = null
    private var completedAt = 0L

    /**
     * retry = true means this job runs even when the request equals the previous one.
     */
    fun onRootGranted(context: Context) {
        context.getSharedPreferences("notification_shortcut", Context.MODE_PRIVATE)
            .edit().putBoolean("root_authorized", true).apply()
        RootBootRestore.sync(context, true)
        schedule(context, retry = true)
    }

    /**
     * The queue time and operation token are taken on the caller's thread, so the measured wait
     * and the log context belong to the caller; onComplete runs in the finally block even when the
     * job returns early or throws.
     */
    fun schedule(context: Context, retry: Boolean = false, onComplete: (() -> Unit)? = null) {
        val appContext = context.applicationContext
        val queuedNow = WorkPerformance.queuedNow()
        val operationToken = AppLog.captureOperation()
        executor.execute {
            AppLog.withOperation(operationToken, "root_shortcut") {
                WorkPerformance.measure(
                    WorkStage.ROOT_SHORTCUT,
                    queuedAtNs = queuedNow,
                    operation = operationToken,
                ) {
                    try {
                    val preferences = appContext.getSharedPreferences(
                        "notification_shortcut",
                        Context.MODE_PRIVATE,
                    )
                    val hasRootEvidence = preferences.getBoolean(
                        "root_authorized",
                        false,
                    ) || appContext.getSharedPreferences(
                        "scope_read_status",
                        Context.MODE_PRIVATE,
                    ).getBoolean("scope_read_succeeded_once", false)
                    // Without either flag no su call is made, but the finally block still invokes
                    // onComplete.
                    if (!hasRootEvidence) return@measure
                    val localNotification = ShortcutNotification(appContext)
                    val post = localNotification.enabled && localNotification.canPostLocally()
                    // The request list is the repeat key, so a new APK path or changed strings
                    // force a new run.
                    val request = listOf(
                        if (post) "post" else "cancel",
                        appContext.applicationInfo.sourceDir,
                        appContext.getString(R.string.app_name),
                        appContext.getString(R.string.notification_shortcut_content),
                        appContext.getString(R.string.notification_shortcut_heading),
                    )
                    // Example: "posted" finished at elapsedRealtime 10_000; the same request at
                    // 10_500 is skipped, and at 11_200 it runs. A result outside this set, such as
                    // "timeout", skips every identical non-retry request.
                    val settled = lastResult in setOf("posted", "cancelled", "blocked")
                    // An identical request is skipped unless retried or its last settled result is at least a second old.
                    if (
                        request == lastRequest &&
                        !retry &&
                        (!settled || SystemClock.elapsedRealtime() - completedAt < 1_000L)
                    ) {
                        return@measure
                    }
                    // Stored before execute, so a run that fails still counts as the previous
                    // request.
                    lastRequest = request
                    val result = execute(appContext, post)
                    lastResult = result
                    completedAt = SystemClock.elapsedRealtime()
                    preferences.edit().putString("root_last_result", result).apply()
                    when (result) {
                        "posted" -> {
                            preferences.edit()
                                .putBoolean("root_active", true)
                                .putBoolean("root_blocked", false)
                                .apply()
                            localNotification.cancelLocal()
                        }
                        "cancelled", "blocked" -> {
                            // root_blocked stays true after a later "cancelled"; only "posted"
                            // sets it back to false.
                            preferences.edit()
                                .putBoolean("root_active", false)
                                .putBoolean(
                                    "root_blocked",
                                    result == "blocked" ||
                                        preferences.getBoolean("root_blocked", false),
                                )
                                .apply()
                            localNotification.cancelLocal()
                        }
                        else -> {
                            // Any other result ("timeout", "unavailable", "failed" or a "failed:"
                            // text) falls back to the local notification when posting and not
                            // blocked.
                            preferences.edit().putBoolean("root_active", false).apply()
                            if (post && !localNotification.rootBlocked) localNotification.syncLocal()
                        }
                    }
                    AppLog.i("notification_root_sync", "action=" + request.first() + " status=" + result)
                    } finally {
                        onComplete?.invoke()
                    }
                }
            }
        }
    }

    // Runs ShortcutNotificationMain as root through app_process; the text arguments are passed Base64-encoded.
    internal fun execute(context: Context, post: Boolean): String {
        // Indices 0 and 1 are passed as plain text and the three strings are encoded; for example
        // uid 1010123 / 100000 gives user 10.
        val arguments = listOf(
            if (post) "post" else "cancel",
            // Android user id of this app
            (android.os.Process.myUid() / 100000).toString(),
            context.getString(R.string.app_name),
            context.getString(R.string.notification_shortcut_content),
            context.getString(R.string.notification_shortcut_heading),
        )
        val command = "CLASSPATH=${quote(context.applicationInfo.sourceDir)} " +
            "/system/bin/app_process /system/bin " +
            "io.github.rennetor.scopeview.ShortcutNotificationMain " +
            arguments.mapIndexed { index, value ->
                if (index < 2) value
                else Base64.encodeToString(value.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
            }.joinToString(" ") { quote(it) }
        val process = try {
            // stderr is merged into stdout so the single reader drains both; a start failure, such
            // as no su binary, returns "unavailable".
            ProcessBuilder("su", "-c", command).redirectErrorStream(true).start()
        } catch (_: Exception) {
            return "unavailable"
        }
        return try {
            val result = AtomicReference<String?>()
            // Draining output on a daemon thread keeps the child from blocking on a full pipe; the
            // last tagged line wins, and text after the first colon is kept, so
            // "SCOPEVIEW_NOTIFICATION:failed:x" yields "failed:x".
            val reader = Thread {
                process.inputStream.bufferedReader().useLines { lines ->
                    lines.forEach { line ->
                        if (line.startsWith("SCOPEVIEW_NOTIFICATION:")) {
                            result.set(line.substringAfter(':'))
                        }
                    }
                }
            }.apply { isDaemon = true; start() }
            // After 8 seconds the process is killed and the reader's result is ignored.
            if (!process.waitFor(8, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                return "timeout"
            }
            // The reader gets up to one more second to finish; if it is still running, the result
            // is "failed".
            reader.join(1_000)
            when {
                reader.isAlive -> "failed"
                // With a nonzero exit only a "failed:" detail is kept; any other tagged status
                // becomes "failed".
                process.exitValue() != 0 -> result.get()?.takeIf { it.startsWith("failed:") } ?: "failed"
                else -> result.get() ?: "failed"
            }
        } catch (_: Exception) {
            "unavailable"
        } finally {
            // Kills the process if an exception left it running.
            if (process.isAlive) process.destroyForcibly()
        }
    }

    /**
     * Shell single-quoting in which each embedded quote closes, escapes and reopens: it's becomes
     * 'it'\''s'.
     */
    private fun quote(value: String): String = "'${value.replace("'", "'\\''")}'"
}
