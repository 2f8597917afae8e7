/*
 * Runs a root shell command built by ManagerCatalogCache for the current Android user and reads
 * its stdout and stderr on two worker threads, each capped in bytes. It then turns the exit code,
 * any stdout truncation and the decoded snapshot into a RootModuleCatalogResult. readCatalog
 * drives everything, and readFully drains each stream. Stderr lines that start with the probe
 * prefix go to logCacheProbes, and all other lines go to logStderrTail. After the user id check,
 * each return logs a module_catalog_read_end event with the elapsed time.
 */
package io.github.rennetor.scopeview.data

import android.os.SystemClock
import io.github.rennetor.scopeview.AppLog
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class RootModuleCatalogRepository {

    /**
     * Holds the decoded text and whether the stream produced more bytes than the cap, so oversized
     * stdout can be rejected instead of parsed in part.
     */
    private data class CapturedOutput(val text: String, val truncated: Boolean)

    /**
     * Blocks the calling thread for up to 30 seconds for the process, plus up to 3 seconds per
     * reader join.
     */
    fun readCatalog(): RootModuleCatalogResult {
        val startedAt = SystemClock.elapsedRealtime()
        // Android user id derived from the app uid
        val userId = android.os.Process.myUid() / PER_USER_RANGE
        if (userId < 0) return RootModuleCatalogResult.Failure(RootModuleCatalogResult.Reason.INVALID_RESPONSE)
        val command = ManagerCatalogCache.readCommand(userId)
        AppLog.i(
            "module_catalog_read_start",
            "source=manager_settings_and_cache user_id=$userId " +
                "candidates=legacy,vector " +
                "policy=active_daemon_then_newest_mtime"
        )
        /**
         * If su is missing or cannot be started, start() throws and the read fails as
         * ROOT_UNAVAILABLE.
         */
        val process = try {
            ProcessBuilder("su", "-M", "-c", command).start()
        } catch (_: Exception) {
            AppLog.w("module_catalog_read_end", "status=failure reason=root_unavailable elapsed_ms=" + (SystemClock.elapsedRealtime() - startedAt))
            return RootModuleCatalogResult.Failure(RootModuleCatalogResult.Reason.ROOT_UNAVAILABLE)
        }
        /**
         * Stdout and stderr are drained at the same time, because reading only one of them while
         * the process fills the other pipe could stall the process until the timeout.
         */
        val executor = Executors.newFixedThreadPool(2)
        return try {
            val stdoutTask = executor.submit(Callable { readFully(process.inputStream, MAX_OUTPUT_BYTES) })
            val stderrTask = executor.submit(Callable { readFully(process.errorStream, MAX_STDERR_BYTES) })
            // On timeout the reader futures are left running, and the finally block cancels them
            // through shutdownNow.
            if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                AppLog.w("module_catalog_read_end", "status=failure reason=timeout elapsed_ms=" + (SystemClock.elapsedRealtime() - startedAt))
                return RootModuleCatalogResult.Failure(RootModuleCatalogResult.Reason.TIMEOUT)
            }
            // After the process exits the streams reach EOF, so a 3-second wait bounds each join.
            // A TimeoutException here falls to the catch and becomes INVALID_RESPONSE.
            val stdout = stdoutTask.get(3, TimeUnit.SECONDS)
            val stderr = stderrTask.get(3, TimeUnit.SECONDS)
            // Probe lines are logged before the exit code is checked, so they appear even when the
            // command fails.
            logCacheProbes(stderr.text)
            val exitCode = process.exitValue()
            // 0 means success, 44 NOT_FOUND, 45 or 46 READ_FAILED, and any other code, such as 1
            // or 255, is reported as ROOT_DENIED.
            val failureReason = when (exitCode) {
                0 -> null
                44 -> RootModuleCatalogResult.Reason.NOT_FOUND
                45, 46 -> RootModuleCatalogResult.Reason.READ_FAILED
                else -> RootModuleCatalogResult.Reason.ROOT_DENIED
            }
            if (failureReason != null) {
                AppLog.w(
                    "module_catalog_read_end",
                    "status=failure reason=${failureReason.name.lowercase(Locale.ROOT)} exit_code=$exitCode elapsed_ms=" + (SystemClock.elapsedRealtime() - startedAt)
                )
                logStderrTail(stderr.text, failure = true)
                return RootModuleCatalogResult.Failure(failureReason)
            }
            // This is checked after the exit code, so a failing command with huge output reports
            // its exit reason rather than TOO_LARGE.
            if (stdout.truncated) {
                AppLog.w("module_catalog_read_end", "status=failure reason=too_large elapsed_ms=" + (SystemClock.elapsedRealtime() - startedAt))
                logStderrTail(stderr.text, failure = true)
                return RootModuleCatalogResult.Failure(RootModuleCatalogResult.Reason.TOO_LARGE)
            }
            // A null result means the text could not be turned into a snapshot, and this is
            // reported as INVALID_RESPONSE.
            val snapshot = ManagerCatalogCache.decode(stdout.text, userId)
            if (snapshot == null) {
                AppLog.w("module_catalog_read_end", "status=failure reason=invalid_response elapsed_ms=" + (SystemClock.elapsedRealtime() - startedAt))
                logStderrTail(stderr.text, failure = true)
                return RootModuleCatalogResult.Failure(RootModuleCatalogResult.Reason.INVALID_RESPONSE)
            }
            // mtime is logged in whole seconds by truncating division, so 5999 ms logs as 5.
            AppLog.i(
                "module_catalog_cache_selected",
                "source=${snapshot.source.id} cache_available=${snapshot.json != null} " +
                    "path=${snapshot.source.repoPath ?: "none"} preferences=${snapshot.source.preferencesPath} " +
                    "mtime_seconds=${snapshot.modifiedAtMillis / 1000L} release_channel=${snapshot.channel}"
            )
            AppLog.i(
                "module_catalog_read_end",
                "status=success source=${snapshot.source.id} json_chars=${snapshot.json?.length ?: 0} stderr_chars=${stderr.text.length} mtime_seconds=${snapshot.modifiedAtMillis / 1000L} release_channel=${snapshot.channel} elapsed_ms=" + (SystemClock.elapsedRealtime() - startedAt)
            )
            logStderrTail(stderr.text, failure = false)
            RootModuleCatalogResult.Success(
                json = snapshot.json,
                modifiedAtMillis = snapshot.modifiedAtMillis,
                releaseChannel = snapshot.channel,
                repositoryBaseUrl = snapshot.repositoryBaseUrl,
            )
        } catch (error: Exception) {
            AppLog.e("module_catalog_read_end", "status=failure reason=${error.javaClass.simpleName} elapsed_ms=${SystemClock.elapsedRealtime() - startedAt}", error)
            RootModuleCatalogResult.Failure(RootModuleCatalogResult.Reason.INVALID_RESPONSE)
        } finally {
            // Runs on every path after the process starts, including the early returns inside the
            // try.
            if (process.isAlive) process.destroyForcibly()
            executor.shutdownNow()
        }
    }

    /**
     * Keeps reading to EOF after the cap is reached and discards the extra bytes, so the child is
     * never left blocked on a full pipe. With limit 10 and two reads of 8, the first read writes
     * 8. The second writes 2, and because 8 > 2 it sets truncated.
     */
    private fun readFully(stream: InputStream, limit: Int): CapturedOutput {
        return stream.use { input ->
            val output = ByteArrayOutputStream(minOf(limit, 64 * 1024))
            val buffer = ByteArray(8192)
            var truncated = false
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                val remaining = limit - output.size()
                if (remaining > 0) {
                    output.write(buffer, 0, minOf(read, remaining))
                }
                if (read > remaining) truncated = true
            }
            // A cut at the cap can split a multibyte UTF-8 sequence, and the String constructor
            // replaces the broken tail instead of throwing.
            CapturedOutput(String(output.toByteArray(), Charsets.UTF_8), truncated)
        }
    }

    /**
     * Leaves out the probe lines, which logCacheProbes already handled. Failures log a warning
     * with the last 2000 chars, and success logs at most 1000 chars only when debug logging is on.
     */
    private fun logStderrTail(stderr: String, failure: Boolean) {
        val filtered = stderr.lineSequence()
            .filterNot { it.startsWith(ManagerCatalogCache.PROBE_PREFIX) }
            .joinToString("\n")
        if (filtered.isBlank()) return
        val maxChars = if (failure) MAX_LOGGED_STDERR_CHARS else MAX_DEBUG_STDERR_CHARS
        val tail = filtered.takeLast(maxChars)
        if (failure) {
            AppLog.w("module_catalog_read_stderr", "chars=${filtered.length} tail=${AppLog.sanitize(tail, maxChars)}")
        } else if (AppLog.isDebugEnabled()) {
            AppLog.d(
                "module_catalog_read_stderr",
                "chars=${filtered.length} tail=${AppLog.sanitize(tail, maxChars)}"
            )
        }
    }

    /**
     * Only the first two probe lines are logged, each with the prefix removed.
     */
    private fun logCacheProbes(stderr: String) {
        stderr.lineSequence()
            .filter { it.startsWith(ManagerCatalogCache.PROBE_PREFIX) }
            .take(2)
            .forEach { line ->
                AppLog.i("module_catalog_cache_probe", line.removePrefix(ManagerCatalogCache.PROBE_PREFIX))
            }
    }

    private companion object {
        const val MAX_OUTPUT_BYTES = 12 * 1024 * 1024
        const val MAX_STDERR_BYTES = 64 * 1024
        const val MAX_LOGGED_STDERR_CHARS = 2000
        const val MAX_DEBUG_STDERR_CHARS = 1000
        const val TIMEOUT_SECONDS = 30L
        /**
         * Android gives each user a block of 100000 uids.
         */
        const val PER_USER_RANGE = 100_000
    }
}
