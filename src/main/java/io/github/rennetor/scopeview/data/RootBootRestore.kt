/*
 * Installs or removes a per-user root boot hook and records the result in the "root_boot"
 * preferences. sync checks for a root grant, then asks RootBootRequestGate.begin whether to start
 * a run, and queues runSync on one background thread. runSync fills placeholders in the bundled
 * boot asset, builds a shell script with registrationScript, and pipes it to su through execute.
 * It then takes the outcome from the script's SCOPEVIEW_BOOT line and passes it to
 * requests.finish.
 */
package io.github.rennetor.scopeview.data

import android.content.Context
import android.content.SharedPreferences
import io.github.rennetor.scopeview.AppLog
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object RootBootRestore {
    /**
     * A single-thread executor runs queued syncs one at a time, in the order they were submitted.
     */
    private val executor = Executors.newSingleThreadExecutor { task -> Thread(task, "scopeview-root-boot") }
    private val requests = RootBootRequestGate()

    fun preferences(context: Context) = context.getSharedPreferences("root_boot", Context.MODE_PRIVATE)

    @Synchronized
    fun sync(context: Context, rootGranted: Boolean = false) {
        val application = context.applicationContext
        val status = preferences(application)
        val granted = rootGranted
                || application.getSharedPreferences("scope_read_status", Context.MODE_PRIVATE).getBoolean("root_scan_granted", false)
                || application.getSharedPreferences("notification_shortcut", Context.MODE_PRIVATE).getBoolean("root_authorized", false)
        // A null request means no run is started for this call.
        val request = requests.begin(AutostartSettings(application).bootEnabled, granted)
        if (request == null) {
            return
        }
        // Without a root grant, work goes on only if an earlier run stored registered=true, so an
        // existing hook can still be updated or removed.
        if (!granted && !status.getBoolean("registered", false)) {
            status.edit().putString("status", "root_not_granted").apply()
            return
        }
        executor.execute { runSync(application, status, request) }
    }

    private fun runSync(context: Context, status: android.content.SharedPreferences, request: RootBootRequestGate.Request) {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND)
        // bootEnabled is read again on the worker thread, so the script follows the setting at run
        // time, not at the time sync was called.
        val enabled = AutostartSettings(context).bootEnabled
        status.edit()
                .putLong("last_attempt", System.currentTimeMillis())
                .putString("status", "pending")
                .apply()
        val output = try {
            // The Android user id is the uid divided by 100000; for example, uid 1010123 gives
            // user 10.
            val userId = android.os.Process.myUid() / 100_000
            val asset = context.assets.open("scopeview-boot.sh")
                    .bufferedReader()
                    .use { it.readText() }
                    .replace("__USER_ID__", userId.toString())
                    .replace("__APP_UID__", android.os.Process.myUid().toString())
            execute(registrationScript(userId, asset, enabled))
        } catch (e: Exception) {
            "SCOPEVIEW_BOOT:unavailable"
        }
        // The first line with the prefix decides the outcome. "SCOPEVIEW_BOOT:conflict" gives
        // "conflict", and output with no such line gives "failed".
        val statusLine = output.lineSequence().firstOrNull { it.startsWith("SCOPEVIEW_BOOT:") }
        val outcome = statusLine?.substringAfter(':') ?: "failed"
        // Keeps the receipt's phase= and boot_id= lines that the script echoes, joins them with
        // spaces and cuts the result to 300 characters.
        val evidence = output.lineSequence()
                .filter { it.startsWith("phase=") || it.startsWith("boot_id=") }
                .joinToString(" ").take(300)
        status.edit().putString("status", outcome)
                .putString("last_result", evidence.ifEmpty { outcome })
                .apply {
                    if (outcome == "installed") {
                        putBoolean("registered", true)
                    }
                    if (outcome == "removed") {
                        putBoolean("registered", false)
                    }
                }.apply()
        // Only installed and removed count as success.
        requests.finish(request, outcome == "installed" || outcome == "removed")
        AppLog.i("autostart_root_registration", "enabled=$enabled status=$outcome last_boot=[$evidence]")
    }

    // Builds a root shell script that installs or removes the per-user boot hook
    // and reports the outcome as a SCOPEVIEW_BOOT:<status> line.
    internal fun registrationScript(userId: Int, asset: String, enabled: Boolean): String {
        // A negative user id throws IllegalArgumentException before any script is built.
        require(userId >= 0)
        val path = "/data/adb/service.d/scopeview-boot-u$userId.sh"
        val receipt = "/data/adb/service.d/scopeview-boot-u$userId.status"
        val marker = "# ScopeView root boot user=$userId"
        val receiptMarker = "# ScopeView root boot status user=$userId"
        // Writes the asset to a temporary file named with the shell's pid, then chmod and mv it
        // into place, so the hook path appears only as a finished executable. The trap deletes any
        // leftover temporary file. The quoted heredoc delimiter stops the shell from expanding
        // anything inside the asset.
        val install = """
            if [ ! -d /data/adb/ksu ] && [ ! -d /data/adb/magisk ] && [ ! -d /data/adb/ap ]; then
                printf 'SCOPEVIEW_BOOT:unsupported\n'; exit 0
            fi
            [ ! -L /data/adb/service.d ] || exit 1
            mkdir -p /data/adb/service.d || exit 1
            temporary="$path.tmp.${'$'}$"
            [ ! -e "${'$'}temporary" ] && [ ! -L "${'$'}temporary" ] || exit 1
            trap 'rm -f "${'$'}temporary"' EXIT
            cat > "${'$'}temporary" <<'SCOPEVIEW_BOOT_ASSET'
${asset.trimEnd()}
SCOPEVIEW_BOOT_ASSET
            chmod 700 "${'$'}temporary" || exit 1
            mv -f "${'$'}temporary" "$path" || exit 1
            [ -x "$path" ] || exit 1
            printf 'SCOPEVIEW_BOOT:installed\n'
        """
        // The script refuses to run as non-root and refuses symlinked paths. It reports a conflict
        // when an existing hook's second line or receipt's first line lacks this user's marker.
        // Receipt lines are printed before installing or removing, which is why they show up as
        // evidence.
        return """
            [ "${'$'}(id -u)" = 0 ] || exit 1
            path='$path'
            receipt='$receipt'
            [ ! -L "${'$'}path" ] && [ ! -L "${'$'}receipt" ] || exit 1
            if [ -e "${'$'}path" ] && [ "$(head -n 2 "${'$'}path" | tail -n 1)" != '$marker' ]; then
                printf 'SCOPEVIEW_BOOT:conflict\n'; exit 0
            fi
            if [ -e "${'$'}receipt" ] && [ "$(head -n 1 "${'$'}receipt")" != '$receiptMarker' ]; then
                printf 'SCOPEVIEW_BOOT:conflict\n'; exit 0
            fi
            if [ -f "${'$'}receipt" ]; then grep -E '^(boot_id|phase)=' "${'$'}receipt" | head -n 2; fi
            umask 077
            ${if (enabled) install else """
            if [ -f "${'$'}path" ]; then rm "${'$'}path" || exit 1; fi
            if [ -f "${'$'}receipt" ]; then rm "${'$'}receipt" || exit 1; fi
            printf 'SCOPEVIEW_BOOT:removed\n'
        """}
        """.trimIndent() + "\n"
    }

    private fun execute(script: String): String {
        var process: Process? = null
        return try {
            val builder = StringBuilder()
            // stderr is merged into stdout, so error text counts toward the same output cap.
            val started = ProcessBuilder("su", "-c", "/system/bin/sh")
                    .redirectErrorStream(true).start().also { process = it }
            // Collects at most 2048 characters of output, each line capped at 320 characters.
            val reader = Thread {
                // Read errors are swallowed, so a broken stream just ends collection early.
                runCatching {
                    started.inputStream.bufferedReader().use { stream ->
                        stream.lineSequence().forEach { line -> synchronized(builder) { if (builder.length < 2048) builder.appendLine(line.take(320)) } }
                    }
                }
            }.apply {
                isDaemon = true
                start()
            }
            // Closing stdin after the script lets sh reach end of input and exit.
            started.outputStream.bufferedWriter().use { it.write(script) }
            // The script gets 10 seconds to finish, and the reader gets one more second. A nonzero
            // exit or a reader that is still running yields "failed".
            val result = if (!started.waitFor(10, TimeUnit.SECONDS)) "SCOPEVIEW_BOOT:timeout"
            else {
                reader.join(1000)
                if (started.exitValue() == 0 && !reader.isAlive) synchronized(builder) { builder.toString() }
                else "SCOPEVIEW_BOOT:failed"
            }
            result
        } catch (e: Exception) {
            "SCOPEVIEW_BOOT:unavailable"
        } finally {
            // Kills the su process if it is still running, for example after a timeout.
            process?.let { if (it.isAlive) it.destroyForcibly() }
        }
    }
}
