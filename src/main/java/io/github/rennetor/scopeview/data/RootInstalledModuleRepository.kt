/*
 * Runs a scanner class from this app's own APK as root through su and app_process, and turns what
 * it prints into a RootModuleScanResult. scan starts the process, drains stdout and stderr on two
 * worker threads with size caps, and waits up to 30 seconds. On exit code zero it passes stdout to
 * decode, which reads the last SCOPEVIEW_MODULES: line as JSON and checks it against the caller's
 * user id. On a non-zero exit and on decode failures, the SCOPEVIEW_ROOT:granted marker line
 * reports whether root was granted even though the scan failed.
 */
package io.github.rennetor.scopeview.data

import android.content.Context
import android.os.SystemClock
import io.github.rennetor.scopeview.AppLog
import io.github.rennetor.scopeview.domain.InstalledModule
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class RootInstalledModuleRepository(context: Context) {
    /**
     * Used as CLASSPATH so the root process loads the scanner entry point from this same APK.
     */
    private val apkPath = context.applicationInfo.sourceDir
    // Android user id derived from the app's uid (100000 uids per user).
    private val userId = android.os.Process.myUid() / 100_000

    /**
     * Blocks the calling thread for up to about 36 seconds: 30 for the process plus 3 for each
     * reader.
     */
    fun scan(): RootModuleScanResult {
        val started = SystemClock.elapsedRealtime()
        // Runs the scanner entry point from this APK as root; the path is single-quoted for the shell.
        val command = "CLASSPATH='${apkPath.replace("'", "'\\''")}' /system/bin/app_process /system/bin io.github.rennetor.scopeview.RootModuleScannerMain $userId"
        val process = try {
            ProcessBuilder("su", "-c", command).start()
        } catch (error: Exception) {
            // Reached only when su cannot be started; the exception goes to isMissingSu to set
            // suMissing.
            return RootModuleScanResult.Failure("unavailable", suMissing = isMissingSu(error))
        }
        // Both pipes are read at the same time, so a full stderr cannot stall the process while
        // stdout is being read.
        val executor = Executors.newFixedThreadPool(2)
        return try {
            val stdout = executor.submit<String> { process.inputStream.readBounded(8 * 1024 * 1024) }
            val stderr = executor.submit<String> { process.errorStream.readBounded(32 * 1024) }
            // On timeout the process is killed, and finally still shuts down the readers and logs
            // the elapsed time.
            if (!process.waitFor(30, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                return RootModuleScanResult.Failure("timeout")
            }
            // The readers get 3 seconds each to reach end of stream; stderr is drained but its
            // text is discarded.
            val output = stdout.get(3, TimeUnit.SECONDS)
            stderr.get(3, TimeUnit.SECONDS)
            if (process.exitValue() != 0) {
                RootModuleScanResult.Failure(
                    "denied_or_failed",
                    granted = output.lineSequence().any { it == "SCOPEVIEW_ROOT:granted" }
                )
            } else {
                decode(output, userId)
            }
        } catch (error: Exception) {
            // Catches reader timeouts, interruption and the overflow IOException from readBounded,
            // which arrives wrapped by Future.get.
            RootModuleScanResult.Failure("invalid_response")
        } finally {
            // Runs on every return path, including the early timeout return.
            if (process.isAlive) process.destroyForcibly()
            executor.shutdownNow()
            AppLog.i("root_module_scan_end", "user=$userId elapsed_ms=${SystemClock.elapsedRealtime() - started}")
        }
    }

    /**
     * Throws only after the stream ends. For example, with maxChars 8 and two reads of 5, the
     * builder keeps 5 and then 3 chars, and the second read sets overflow.
     */
    private fun InputStream.readBounded(maxChars: Int): String {
        val builder = StringBuilder()
        val buffer = CharArray(8 * 1024)
        var overflow = false
        bufferedReader().use { reader ->
            // Keeps draining the stream past the limit so the process is not blocked on a full pipe.
            while (true) {
                val read = reader.read(buffer)
                if (read < 0) break
                val remaining = (maxChars - builder.length).coerceAtLeast(0)
                builder.append(buffer, 0, minOf(remaining, read))
                if (read > remaining) overflow = true
            }
        }
        if (overflow) throw IOException("Root output too large")
        return builder.toString()
    }

    companion object {
        internal fun decode(text: String, userId: Int): RootModuleScanResult {
            val prefix = "SCOPEVIEW_MODULES:"
            // If several lines carry the prefix, only the last one is used.
            val payload = text.lineSequence()
                .lastOrNull { it.startsWith(prefix) }
                ?.removePrefix(prefix)
                ?: return RootModuleScanResult.Failure(
                    "invalid_response",
                    granted = text.lineSequence().any { it == "SCOPEVIEW_ROOT:granted" }
                )
            return try {
                val root = JSONObject(payload)
                // Any failed require or JSON lookup in this block rejects the whole payload as
                // invalid_response, not just the bad entry.
                require(root.getInt("userId") == userId)
                val array = root.getJSONArray("modules")
                val modules = buildList(array.length()) {
                    for (index in 0 until array.length()) {
                        val item = array.getJSONObject(index)
                        val packageName = item.getString("packageName")
                        // The name needs at least two dot-separated segments, so "a.b" passes and
                        // "ab" fails.
                        require(Regex("[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)+").matches(packageName))
                        val apkPath = item.getString("apkPath")
                        require(apkPath.startsWith("/") && apkPath.endsWith(".apk"))
                        require(item.getLong("versionCode") >= 0)
                        add(
                            InstalledModule(
                                packageName = packageName,
                                label = item.optString("label").ifBlank { packageName },
                                versionName = item.optString("versionName").takeUnless { it.isBlank() || it == "null" },
                                versionCode = item.getLong("versionCode"),
                                description = item.optString("description").takeUnless { it.isBlank() || it == "null" },
                                apkPath = apkPath
                            )
                        )
                    }
                }.distinctBy { it.packageName }
                val seen = root.getInt("packagesSeen")
                // packagesSeen must be positive and no smaller than the count after duplicates are
                // removed.
                require(seen > 0 && seen >= modules.size && root.getInt("readErrors") >= 0)
                // The boolean is true only when the scanner reported zero read errors.
                RootModuleScanResult.Success(modules, root.getInt("readErrors") == 0, seen)
            } catch (error: Exception) {
                RootModuleScanResult.Failure(
                    "invalid_response",
                    granted = text.lineSequence().any { it == "SCOPEVIEW_ROOT:granted" }
                )
            }
        }
    }
}
