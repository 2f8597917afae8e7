/*
 * Runs a scope reader as root by starting su, which launches app_process with this APK on the
 * classpath, and turns its output into a RootScopeResult. Two pool threads drain stdout and stderr
 * while the caller waits up to 30 seconds for exit. The payload is taken from the last prefixed
 * stdout line and passed to ScopeReadPayload.decode. Launch errors, timeouts, missing or truncated
 * payloads and exceptions each become a logged Failure with elapsed time. The finally block kills
 * any child that is still alive and shuts down the executor, so each call owns its own process and
 * threads.
 */
package io.github.rennetor.scopeview.data

import android.content.Context
import android.os.SystemClock
import io.github.rennetor.scopeview.AppLog
import java.io.InputStream
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

internal class RootScopeRepository(context: Context) {
    /**
     * The installed APK path becomes the CLASSPATH, so app_process in the root shell loads the
     * reader class from this app's own code.
     */
    private val apkPath = context.applicationInfo.sourceDir

    fun readScopes(): RootScopeResult {
        val startedAt = SystemClock.elapsedRealtime()
        AppLog.i("root_process_start", "reader=app_process")
        // The whole string is run by a shell through su -c, so the path is quoted; a space in it
        // would otherwise split the argument.
        val command = "CLASSPATH=${shellQuote(apkPath)} /system/bin/app_process /system/bin " +
            "io.github.rennetor.scopeview.ScopeReaderMain"
        val process = try {
            ProcessBuilder("su", "-c", command).start()
        } catch (error: Exception) {
            AppLog.e(
                "root_process_start",
                "status=failed reason=${error.javaClass.simpleName} " +
                    "elapsed_ms=${SystemClock.elapsedRealtime() - startedAt}",
            )
            // Reaching here means su could not even be started, so the reason is ROOT_UNAVAILABLE
            // rather than ROOT_DENIED.
            return RootScopeResult.Failure(
                RootScopeResult.Reason.ROOT_UNAVAILABLE,
                suMissing = isMissingSu(error),
            )
        }
        val executor = Executors.newFixedThreadPool(2)
        return try {
            // Drain stdout and stderr concurrently so the child process never blocks on a full pipe.
            val output = executor.submit<CapturedOutput> { process.inputStream.readFully() }
            val errors = executor.submit<CapturedOutput> { process.errorStream.readFully() }
            // A false result means the child still ran after 30 seconds; it is force-killed and
            // TIMEOUT is returned.
            if (!process.waitFor(30, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                AppLog.e(
                    "root_process_end",
                    "status=timeout timeout_ms=30000 " +
                        "elapsed_ms=${SystemClock.elapsedRealtime() - startedAt}",
                )
                return RootScopeResult.Failure(RootScopeResult.Reason.TIMEOUT)
            }
            // The readers end once the pipes close after exit; the 3-second bound stops a stuck
            // read from hanging, and its TimeoutException falls to the catch as INVALID_RESPONSE.
            val capturedOutput = output.get(3, TimeUnit.SECONDS)
            val capturedErrors = errors.get(3, TimeUnit.SECONDS)
            val exitCode = process.exitValue()
            // The reader prints its payload on the last line carrying the prefix.
            val encoded = capturedOutput.text.lineSequence()
                .lastOrNull { it.startsWith(PREFIX) }
                ?.removePrefix(PREFIX)
            if (encoded == null) {
                // Exit code 0 with no payload line means the reader ran but printed nothing
                // usable; any other code, such as 1, counts as root being refused.
                val reason = if (exitCode == 0) {
                    RootScopeResult.Reason.INVALID_RESPONSE
                } else {
                    RootScopeResult.Reason.ROOT_DENIED
                }
                AppLog.e(
                    "root_process_end",
                    "status=failure exit_code=$exitCode reason=$reason " +
                        "elapsed_ms=${SystemClock.elapsedRealtime() - startedAt}",
                )
                logStderrTail(capturedErrors.text, failure = true)
                return RootScopeResult.Failure(reason)
            }
            // Checked only after a payload is found, because capture keeps only the first 16M
            // chars, so the last prefixed line may be cut off mid-payload.
            if (capturedOutput.truncated) {
                AppLog.e(
                    "root_process_end",
                    "status=failure exit_code=$exitCode reason=response_truncated",
                )
                logStderrTail(capturedErrors.text, failure = true)
                return RootScopeResult.Failure(RootScopeResult.Reason.INVALID_RESPONSE)
            }
            val result = ScopeReadPayload.decode(encoded)
            when (result) {
                is RootScopeResult.Success -> AppLog.i(
                    "root_process_end",
                    "status=success exit_code=$exitCode " +
                        "assignments=${result.assignments.size} " +
                        "stdout_chars=${capturedOutput.text.length} " +
                        "stderr_chars=${capturedErrors.text.length} " +
                        "elapsed_ms=${SystemClock.elapsedRealtime() - startedAt}",
                )
                is RootScopeResult.Failure -> AppLog.e(
                    "root_process_end",
                    "status=failure exit_code=$exitCode reason=${result.reason} " +
                        "stderr_chars=${capturedErrors.text.length} " +
                        "elapsed_ms=${SystemClock.elapsedRealtime() - startedAt}",
                )
            }
            logStderrTail(capturedErrors.text, failure = result is RootScopeResult.Failure)
            result
        } catch (error: Exception) {
            AppLog.e(
                "root_process_end",
                "status=failure reason=${error.javaClass.simpleName} " +
                    "elapsed_ms=${SystemClock.elapsedRealtime() - startedAt}",
                error,
            )
            // Exceptions from the reader futures, such as ExecutionException, also map to
            // INVALID_RESPONSE.
            RootScopeResult.Failure(RootScopeResult.Reason.INVALID_RESPONSE)
        } finally {
            // This covers exceptions thrown before or during waitFor, and shutdownNow interrupts
            // any reader still blocked.
            if (process.isAlive) process.destroyForcibly()
            executor.shutdownNow()
        }
    }

    /**
     * On failure the last 4000 chars are logged as a warning; on success the last 1000 are logged
     * only when debug logging is enabled, and blank stderr is never logged.
     */
    private fun logStderrTail(stderr: String, failure: Boolean) {
        if (stderr.isBlank()) return
        if (failure) {
            AppLog.w(
                "root_reader_stderr",
                "chars=${stderr.length} tail=${AppLog.sanitize(stderr.takeLast(MAX_LOGGED_STDERR_CHARS), MAX_LOGGED_STDERR_CHARS)}",
            )
        } else if (AppLog.isDebugEnabled()) {
            AppLog.d(
                "root_reader_stderr",
                "chars=${stderr.length} tail=${AppLog.sanitize(stderr.takeLast(MAX_DEBUG_STDERR_CHARS), MAX_DEBUG_STDERR_CHARS)}",
            )
        }
    }

    // Wraps the value in single quotes, escaping embedded single quotes for the shell.
    private fun shellQuote(value: String) = "'" + value.replace("'", "'\\''") + "'"

    // Reads the whole stream but keeps at most MAX_OUTPUT_CHARS, flagging anything dropped.
    private fun InputStream.readFully(): CapturedOutput = bufferedReader().use { reader ->
        val output = StringBuilder()
        val buffer = CharArray(8192)
        var truncated = false
        while (true) {
            val read = reader.read(buffer)
            if (read < 0) break
            // For example, with 100 chars of room left and 8192 read, 100 are appended and
            // truncated is set; after that room is 0, so the loop keeps draining and dropping data
            // until EOF.
            val remaining = MAX_OUTPUT_CHARS - output.length
            if (remaining > 0) output.append(buffer, 0, minOf(read, remaining))
            if (read > remaining) truncated = true
        }
        CapturedOutput(output.toString(), truncated)
    }

    private data class CapturedOutput(val text: String, val truncated: Boolean)

    private companion object {
        const val MAX_OUTPUT_CHARS = 16 * 1024 * 1024
        const val MAX_LOGGED_STDERR_CHARS = 4000
        const val MAX_DEBUG_STDERR_CHARS = 1000
        /**
         * Marks the stdout line that carries the encoded payload.
         */
        const val PREFIX = "SCOPEVIEW_JSON:"
    }
}
