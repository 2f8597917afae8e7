/*
 * Uninstalls an app package for the current Android user through a root shell, after checking a
 * reinstall request. The top-level builder returns a shell command only when the package name and
 * user IDs pass its checks and the package is not this app. RootModuleUninstaller.uninstall then
 * checks versions and the candidate APK through ModuleReinstallStore, runs the command under su
 * with a timeout while a second thread drains output, and reads the marker, exit code and
 * "Success" line. It then asks the store again to confirm the package is gone, and each failure is
 * logged with a stage and reason.
 */
package io.github.rennetor.scopeview.data

import android.content.Context
import android.os.SystemClock
import io.github.rennetor.scopeview.AppLog
import io.github.rennetor.scopeview.domain.ModuleReinstallRequest
import io.github.rennetor.scopeview.domain.ReleaseVersionPolicy
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Printed before pm runs, so its presence in the output shows that su really executed the command;
 * this separates a root denial from a package manager failure.
 */
private const val UNINSTALL_BEGIN_MARKER = "SCOPEVIEW_UNINSTALL_BEGIN"
/**
 * Needs two or more dot-separated segments of letters, digits and underscores: "com.example"
 * matches, "example" does not. No quote can pass, so the name cannot end the single-quoted shell
 * argument early.
 */
private val PACKAGE_NAME = Regex("[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)+")

/**
 * Returns null on any refusal. For example, package "a.b" with requested user 10 and current user
 * 0 gives null, because only the caller's own user may be targeted.
 */
fun buildCurrentUserUninstallCommand(
    packageName: String,
    requestedUserId: Int,
    currentUserId: Int,
    ownPackageName: String,
): String? = if (PACKAGE_NAME.matches(packageName) &&
    requestedUserId >= 0 &&
    currentUserId >= 0 &&
    requestedUserId == currentUserId &&
    packageName != ownPackageName
) {
    "printf '%s\\n' '$UNINSTALL_BEGIN_MARKER'; pm uninstall --user $currentUserId '$packageName'"
} else {
    null
}

class RootModuleUninstaller(context: Context) {
    /**
     * Keeps the application context, which lives as long as the process, rather than whatever
     * context was passed in.
     */
    private val context = context.applicationContext
    private val store = ModuleReinstallStore(this.context)

    @Synchronized
    fun uninstall(request: ModuleReinstallRequest): RootModuleUninstallResult {
        val startedAt = SystemClock.elapsedRealtime()
        val packageName = request.packageName
        // Android UIDs are userId * 100000 + appId, so a UID of 1010123 gives user 10.
        val currentUserId = android.os.Process.myUid() / PER_USER_RANGE
        val targetUserId = request.userId
        val commandSpec = buildCurrentUserUninstallCommand(
            packageName = packageName,
            requestedUserId = targetUserId,
            currentUserId = currentUserId,
            ownPackageName = context.packageName,
        )
        // The target must be newer than the original under ReleaseVersionPolicy, and negative
        // version codes are refused before any store or shell work.
        if (commandSpec == null ||
            request.original.versionCode < 0L ||
            request.target.versionCode < 0L ||
            !ReleaseVersionPolicy.isNewer(request.original, request.target)
        ) {
            return failure(packageName, "validation", RootModuleUninstallResult.Reason.INVALID_TARGET, startedAt)
        }

        try {
            // A ReinstallValidationException reports its issue name as detail; any other exception
            // reports only its class name.
            store.validateApk(request)
        } catch (error: Exception) {
            return failure(
                packageName = packageName,
                stage = "candidate_validation",
                reason = RootModuleUninstallResult.Reason.INVALID_TARGET,
                startedAt = startedAt,
                output = (error as? ReinstallValidationException)?.issue?.name ?: error.javaClass.simpleName,
            )
        }

        val currentIdentity = try {
            store.installedVersion(packageName)
        } catch (error: Exception) {
            return failure(
                packageName,
                "version_check",
                RootModuleUninstallResult.Reason.VERSION_CHANGED,
                startedAt,
                error.javaClass.simpleName,
            )
        }
        // A null identity means the package is not installed; either that or a different version
        // makes the request stale.
        if (currentIdentity == null || !ReleaseVersionPolicy.sameVersion(currentIdentity, request.original)) {
            return failure(
                packageName = packageName,
                stage = "version_check",
                reason = RootModuleUninstallResult.Reason.VERSION_CHANGED,
                startedAt = startedAt,
                output = "installed_version_does_not_match_request",
            )
        }

        AppLog.i(
            "root_uninstall_start",
            "package=${safePackage(packageName)} user_id=$currentUserId stage=package_manager",
        )
        val process = try {
            // Merging stderr into stdout lets one reader drain both, so an unread stderr pipe
            // cannot fill and stall the process.
            ProcessBuilder("su", "-c", commandSpec)
                .redirectErrorStream(true)
                .start()
        } catch (error: Exception) {
            return failure(
                packageName,
                "root",
                RootModuleUninstallResult.Reason.ROOT_UNAVAILABLE,
                startedAt,
                error.javaClass.simpleName,
            )
        }

        val outputExecutor = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "scopeview-root-uninstall-output")
        }
        var capturedOutput = CapturedOutput("", truncated = false)
        var exitCode: Int? = null
        var timedOut = false
        var processFailure: String? = null
        // Reading on its own thread keeps waitFor from waiting on a child that is blocked writing
        // to a full pipe.
        val outputFuture = outputExecutor.submit<CapturedOutput> {
            readOutput(process.inputStream, MAX_OUTPUT_BYTES)
        }
        try {
            if (process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                exitCode = process.exitValue()
                capturedOutput = outputFuture.get(OUTPUT_READ_WAIT_SECONDS, TimeUnit.SECONDS)
            } else {
                timedOut = true
                process.destroyForcibly()
                // After the forced kill the reader gets a short wait; if it fails, processFailure
                // is set, but the timeout result is checked first and wins.
                process.waitFor(CLEANUP_WAIT_SECONDS, TimeUnit.SECONDS)
                capturedOutput = runCatching {
                    outputFuture.get(OUTPUT_READ_WAIT_SECONDS, TimeUnit.SECONDS)
                }.getOrElse { error ->
                    processFailure = error.javaClass.simpleName
                    CapturedOutput("", truncated = false)
                }
            }
        } catch (error: Exception) {
            processFailure = error.javaClass.simpleName
        } finally {
            // Runs on every path, so no su process outlives the call; closing the streams makes a
            // blocked read return, and shutdownNow interrupts the reader.
            if (process.isAlive) {
                process.destroyForcibly()
                runCatching { process.waitFor(CLEANUP_WAIT_SECONDS, TimeUnit.SECONDS) }
            }
            runCatching { process.outputStream.close() }
            runCatching { process.inputStream.close() }
            runCatching { process.errorStream.close() }
            outputExecutor.shutdownNow()
            runCatching { outputExecutor.awaitTermination(CLEANUP_WAIT_SECONDS, TimeUnit.SECONDS) }
        }

        // The marker line is removed so that diagnostics show only what pm and su printed.
        val diagnostics = diagnosticOutput(capturedOutput.text, capturedOutput.truncated)
        // Checks run in this order: timeout, then process error, then missing marker, then pm
        // result. An earlier cause is reported in place of a later one.
        if (timedOut) {
            return failure(
                packageName,
                "timeout",
                RootModuleUninstallResult.Reason.TIMEOUT,
                startedAt,
                diagnostics,
            )
        }
        if (processFailure != null) {
            return failure(
                packageName,
                "process",
                RootModuleUninstallResult.Reason.PM_FAILED,
                startedAt,
                combine(diagnostics, processFailure),
            )
        }

        val lines = capturedOutput.text.lineSequence()
            .map(String::trim)
            .filter(String::isNotEmpty)
            .toList()
        // Without the marker, su never ran the command, for example because root was refused.
        if (UNINSTALL_BEGIN_MARKER !in lines) {
            return failure(
                packageName,
                "root",
                RootModuleUninstallResult.Reason.ROOT_DENIED,
                startedAt,
                diagnostics,
            )
        }
        // Success needs exit code 0, output that was not cut off, and a trimmed line exactly equal
        // to "Success".
        if (exitCode != 0 || capturedOutput.truncated || "Success" !in lines) {
            return failure(
                packageName,
                "package_manager",
                RootModuleUninstallResult.Reason.PM_FAILED,
                startedAt,
                combine(diagnostics, "exit_code=${exitCode ?: "unknown"}"),
            )
        }

        val verified = try {
            // The uninstall counts only if the store no longer finds an installed version.
            store.installedVersion(packageName) == null
        } catch (error: Exception) {
            AppLog.w(
                "root_uninstall_end",
                "package=${safePackage(packageName)} status=failure stage=verify " +
                    "reason=${RootModuleUninstallResult.Reason.NOT_CONFIRMED} " +
                    "verify_error=${error.javaClass.simpleName} elapsed_ms=${elapsed(startedAt)}",
            )
            // Builds the Failure directly, rather than through failure(), so the log can carry
            // verify_error.
            return RootModuleUninstallResult.Failure(
                RootModuleUninstallResult.Reason.NOT_CONFIRMED,
                combine(
                    diagnostics,
                    "verification=${error.javaClass.simpleName}",
                ),
            )
        }
        if (!verified) {
            return failure(
                packageName,
                "verify",
                RootModuleUninstallResult.Reason.NOT_CONFIRMED,
                startedAt,
                combine(diagnostics, "package_still_installed_for_user=$currentUserId"),
            )
        }
        AppLog.i(
            "root_uninstall_end",
            "package=${safePackage(packageName)} status=success stage=verify user_id=$currentUserId " +
                "elapsed_ms=${elapsed(startedAt)}",
        )
        return RootModuleUninstallResult.Success
    }

    private fun failure(
        packageName: String,
        stage: String,
        reason: RootModuleUninstallResult.Reason,
        startedAt: Long,
        output: String? = null,
    ): RootModuleUninstallResult.Failure {
        // Output is first cut to MAX_OUTPUT_BYTES characters, then sanitized to 900 characters for
        // the log line only; the returned Failure keeps the longer text.
        val diagnostic = output?.take(MAX_OUTPUT_BYTES)?.let {
            " detail=${AppLog.sanitize(it, MAX_LOG_DETAIL_CHARS)}"
        }.orEmpty()
        AppLog.w(
            "root_uninstall_end",
            "package=${safePackage(packageName)} status=failure stage=$stage reason=$reason " +
                "elapsed_ms=${elapsed(startedAt)}$diagnostic",
        )
        return RootModuleUninstallResult.Failure(reason, output?.take(MAX_OUTPUT_BYTES))
    }

    private fun elapsed(startedAt: Long): Long = SystemClock.elapsedRealtime() - startedAt

    /**
     * Limits the package name to 255 characters in log lines.
     */
    private fun safePackage(value: String): String = AppLog.sanitize(value, 255)

    // Keeps at most `limit` bytes but drains the whole stream, flagging anything dropped.
    private fun readOutput(stream: InputStream, limit: Int): CapturedOutput = stream.use { input ->
        val retained = ByteArrayOutputStream(minOf(limit, 8 * 1024))
        val buffer = ByteArray(8 * 1024)
        var truncated = false
        while (true) {
            val bytesRead = input.read(buffer)
            if (bytesRead < 0) break
            // With a limit of 16384, 16000 bytes kept and 8192 just read, remaining is 384, so 384
            // bytes are written and truncated becomes true.
            val remaining = limit - retained.size()
            if (remaining > 0) retained.write(buffer, 0, minOf(bytesRead, remaining))
            if (bytesRead > remaining) truncated = true
        }
        // Decodes only the retained bytes as UTF-8.
        CapturedOutput(retained.toByteArray().toString(Charsets.UTF_8), truncated)
    }

    private fun diagnosticOutput(value: String, truncated: Boolean): String {
        val visible = value.lineSequence()
            .filterNot { it.trim() == UNINSTALL_BEGIN_MARKER }
            .joinToString("\n")
            .trim()
        // Truncated output gains an "output_truncated" line; take() counts characters, not bytes.
        return if (truncated) combine(visible, "output_truncated").orEmpty() else visible.take(MAX_OUTPUT_BYTES)
    }

    /**
     * Trims and drops blank parts: combine(" ", "x") gives "x" and combine(null, null) gives null,
     * so callers can pass optional details freely.
     */
    private fun combine(left: String?, right: String?): String? =
        listOf(left.orEmpty().trim(), right.orEmpty().trim())
            .filter(String::isNotEmpty)
            .joinToString("\n")
            .takeIf(String::isNotEmpty)

    private data class CapturedOutput(val text: String, val truncated: Boolean)

    private companion object {
        // The whole pm call gets 60 seconds; each cleanup or output wait gets 2 seconds.
        const val TIMEOUT_SECONDS = 60L
        const val CLEANUP_WAIT_SECONDS = 2L
        const val OUTPUT_READ_WAIT_SECONDS = 2L
        const val MAX_OUTPUT_BYTES = 16 * 1024
        const val MAX_LOG_DETAIL_CHARS = 900
        // The UID span per Android user, used to get the user ID from myUid().
        const val PER_USER_RANGE = 100_000
    }
}
