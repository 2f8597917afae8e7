/*
 * Decides whether an installed package can be replaced for one user by combining a local
 * PackageManager lookup with root `dumpsys package` output. `check` validates the name and rejects
 * locally flagged system apps. It then runs `su`, waiting up to ten seconds while a second thread
 * drains the output, and hands the text to `parseReplacementPackageState`, which scans the
 * package's indented block for system flags and per-user install states. `issue` maps the
 * resulting state to a reinstall issue or null.
 */
package io.github.rennetor.scopeview.data

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import io.github.rennetor.scopeview.domain.ModuleReinstallIssue
import io.github.rennetor.scopeview.domain.ModuleReinstallRequest
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class RootReplacementPreflight(context: Context) {
    private val context = context.applicationContext

    fun check(request: ModuleReinstallRequest): ReplacementPreflight {
        val packageName = request.packageName
        // The name must have at least two dot-separated segments of letters, digits or
        // underscores, so no quote or shell character reaches the single-quoted `su` command.
        if (!Regex("[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)+").matches(packageName)) return ReplacementPreflight.UNAVAILABLE
        val local = runCatching {
            context.packageManager.getApplicationInfo(
                packageName,
                PackageManager.ApplicationInfoFlags.of(0),
            )
        }.getOrNull() ?: return ReplacementPreflight.UNAVAILABLE
        val systemFlags = ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP
        if ((local.flags and systemFlags) != 0) return ReplacementPreflight.SYSTEM_PACKAGE
        val process = try {
            ProcessBuilder(
                "su",
                "-c",
                "dumpsys package '$packageName'",
            ).redirectErrorStream(true).start()
        } catch (e: Exception) {
            return ReplacementPreflight.UNAVAILABLE
        }
        val executor = Executors.newSingleThreadExecutor()
        return try {
            // Output is read on its own thread so the pipe keeps draining while `waitFor` blocks;
            // a full pipe could otherwise stall the process until the timeout.
            val output = executor.submit(
                Callable { process.readProcessOutput() },
            )
            // `exitValue` is only evaluated after `waitFor` returned true, so it cannot throw for
            // a still-running process.
            if (!process.waitFor(10, TimeUnit.SECONDS) || process.exitValue() != 0) {
                return ReplacementPreflight.UNAVAILABLE
            }
            parseReplacementPackageState(
                output = output.get(2, TimeUnit.SECONDS),
                packageName = packageName,
                currentUser = request.userId,
            )
        } catch (e: Exception) {
            ReplacementPreflight.UNAVAILABLE
        } finally {
            // Runs on every return path, including the early UNAVAILABLE inside the try, so the
            // process and reader thread do not outlive the call.
            if (process.isAlive) process.destroyForcibly()
            runCatching { process.inputStream.close() }
            executor.shutdownNow()
        }
    }

    // Output beyond the cap is still drained, but then discarded as a whole.
    private fun Process.readProcessOutput(): String = inputStream
        .bufferedReader()
        .use { reader ->
            val builder = StringBuilder()
            val buffer = CharArray(8192)
            var truncated = false
            while (true) {
                val read = reader.read(buffer)
                if (read < 0) break
                // The cap is 256 KiB. Once exceeded, `truncated` stays true and the result is "".
                // The parser then finds no users and returns UNAVAILABLE.
                if (builder.length + read > 256 * 1024) {
                    truncated = true
                    continue
                }
                if (!truncated) builder.append(buffer, 0, read)
            }
            if (truncated) "" else builder.toString()
        }
}

fun ReplacementPreflight.issue(
    allowUnverifiedSystemUninstall: Boolean = false,
): ModuleReinstallIssue? = when (this) {
    ReplacementPreflight.READY -> null
    ReplacementPreflight.OTHER_USERS -> ModuleReinstallIssue.OTHER_USERS
    ReplacementPreflight.SYSTEM_PACKAGE -> ModuleReinstallIssue.SYSTEM_PACKAGE
    // UNAVAILABLE is only ignored when the caller opts in; every other state maps to a fixed
    // result.
    ReplacementPreflight.UNAVAILABLE -> if (allowUnverifiedSystemUninstall) {
        null
    } else {
        ModuleReinstallIssue.PREFLIGHT_UNAVAILABLE
    }
}

fun parseReplacementPackageState(
    output: String,
    packageName: String,
    currentUser: Int,
): ReplacementPreflight {
    val users = linkedMapOf<Int, Boolean>()
    var packageIndent: Int? = null
    output.lineSequence().forEach { rawLine ->
        val line = rawLine.trim()
        // Blank lines give -1 and are skipped without ending the current package block.
        val indent = rawLine.indexOfFirst { !it.isWhitespace() }
        if (indent < 0) return@forEach
        if (line.startsWith("Package [$packageName] (")) {
            packageIndent = indent
            return@forEach
        }
        // Only lines nested deeper than the matching package header belong to it.
        val selectedPackageIndent = packageIndent ?: return@forEach
        // Example: a header at indent 2 claims the lines at indent 4, such as "User 0:
        // installed=true". The next line at indent 2 closes the block.
        if (indent <= selectedPackageIndent) {
            packageIndent = null
            return@forEach
        }
        if (line.startsWith("flags=[") || line.startsWith("pkgFlags=[")) {
            if (Regex("\\b(?:SYSTEM|UPDATED_SYSTEM_APP)\\b").containsMatchIn(line)) {
                return ReplacementPreflight.SYSTEM_PACKAGE
            }
            return@forEach
        }
        if (!line.startsWith("User ")) return@forEach
        // A "User" line without a parsable `installed=` value makes the whole result UNAVAILABLE
        // instead of being skipped.
        val match = Regex("User (\\d+):.*\\binstalled=(true|false)\\b").find(line)
            ?: return ReplacementPreflight.UNAVAILABLE
        val userId = match.groupValues[1].toIntOrNull() ?: return ReplacementPreflight.UNAVAILABLE
        users[userId] = match.groupValues[2] == "true"
    }
    // With currentUser 0, {0=true, 10=true} gives OTHER_USERS and {0=true, 10=false} gives READY.
    // A missing or false entry for user 0 gives UNAVAILABLE.
    if (users.any { (userId, installed) -> userId != currentUser && installed }) {
        return ReplacementPreflight.OTHER_USERS
    }
    return if (users[currentUser] == true) {
        ReplacementPreflight.READY
    } else {
        ReplacementPreflight.UNAVAILABLE
    }
}
