/*
 * Builds a plain-text diagnostic report in the app cache and wraps it for sharing. `create` first
 * collects a header in memory: package and build info, device, user and memory figures, two fixed
 * package lookups, log-store health, the caller's state summary and performance stages. It then
 * streams the header to a new temp file, followed by an optional module snapshot, the autostart
 * and process-exit sections, and the recent application logs. `shareIntent` takes a file that
 * `create` returned and builds an ACTION_SEND intent for it, with a `FileProvider` content URI and
 * read permission.
 */
package io.github.rennetor.scopeview

import android.app.ActivityManager
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Debug
import android.os.Looper
import android.os.Process
import androidx.core.content.FileProvider
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.time.Instant

internal object LogExporter {
    fun create(
        context: Context,
        stateSummary: String,
        capture: DiagnosticCapture? = null,
    ): File {
        // Package lookups, system services and file IO all happen here, so calling from the main
        // thread throws IllegalStateException instead of blocking the UI.
        check(Looper.myLooper() != Looper.getMainLooper()) {
            "Log export must run off the main thread"
        }

        // If the snapshot fails, `logSnapshot` stays empty and `snapshotError` holds only the
        // exception's class name. That name is reported both in the header status line and in
        // place of the log section.
        var logSnapshot = ""
        var snapshotError: String? = null
        try {
            logSnapshot = AppLog.snapshotLogs()
        } catch (error: Exception) {
            // A log snapshot failure must still leave a shareable state file.
            snapshotError = error::class.java.simpleName
        }

        val packageInfo = context.packageManager.getPackageInfo(
            context.packageName,
            PackageManager.PackageInfoFlags.of(0),
        )
        val header = StringBuilder()
        header.appendLine("ScopeView diagnostic log")
        header.appendLine("exported_at=${Instant.now()}")
        header.appendLine("package=${context.packageName}")
        header.appendLine("version_name=${AppLog.sanitize(packageInfo.versionName.orEmpty())}")
        header.appendLine("version_code=${packageInfo.longVersionCode}")
        // Kotlin binds the infix `and` tighter than `!=`, so this tests whether the debuggable
        // flag bit is set.
        header.appendLine("debuggable=${context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0}")
        header.appendLine("device=${AppLog.sanitize(Build.MANUFACTURER + " " + Build.MODEL)}")
        header.appendLine(
            "android_release=${AppLog.sanitize(Build.VERSION.RELEASE)} sdk=${Build.VERSION.SDK_INT}",
        )
        // Integer division of the uid by the per-user range gives the Android user id; for
        // example, uid 1010123 gives user 10.
        header.appendLine(
            "user=${Process.myUid() / PER_USER_RANGE} pid=${Process.myPid()}",
        )
        header.appendLine(
            "locale=${context.resources.configuration.locales.toLanguageTags()}",
        )

        val runtime = Runtime.getRuntime()
        // Used heap is the heap reserved so far minus its free part, which is not the same as the
        // limit reported by `maxMemory`.
        header.appendLine(
            "java_heap_used_bytes=${runtime.totalMemory() - runtime.freeMemory()} java_heap_limit_bytes=${runtime.maxMemory()}",
        )
        header.appendLine("native_heap_allocated_bytes=${Debug.getNativeHeapAllocatedSize()}")
        val memoryInfo = ActivityManager.MemoryInfo()
        // A missing ActivityManager throws here, and nothing in this method catches it, so the
        // whole export fails.
        checkNotNull(context.getSystemService(ActivityManager::class.java)).getMemoryInfo(memoryInfo)
        header.appendLine(
            "system_available_memory_bytes=${memoryInfo.availMem} system_low_memory=${memoryInfo.lowMemory}",
        )
        // `packageSummary` never throws, so a missing or hidden package only changes the text of
        // these lines.
        header.appendLine("standalone_manager=${packageSummary(context, "org.lsposed.manager")}")
        header.appendLine("parasitic_host=${packageSummary(context, "com.android.shell")}")
        header.appendLine("persistent_log_write_failures=${AppLog.logWriteFailureCount()}")
        header.appendLine(
            "persistent_log_snapshot_status=${snapshotError ?: "ok"}",
        )
        header.appendLine(AppLog.logQueueSummary())
        header.appendLine(
            "gc_count=${Debug.getRuntimeStat("art.gc.gc-count")} gc_time_stat=${Debug.getRuntimeStat("art.gc.gc-time")}",
        )
        // This is fixed text that mirrors LogFileStore's two files and its default 512 KiB limit;
        // it is not computed from the store.
        header.appendLine("retention=two files, up to 512 KiB each; DEBUG records depend on build type")
        header.appendLine()
        header.appendLine("App state (counts and last known read status)")
        header.appendLine(stateSummary)
        header.appendLine()
        header.appendLine("Performance stages (nested timings may overlap; slow records are rate limited)")
        header.appendLine(WorkPerformance.summary())
        header.appendLine()

        // The whole header is gathered before any file exists, so a failure while collecting it
        // leaves nothing on disk.
        val headerText = header.toString()
        val directory = File(context.cacheDir, "log-export")
        // `mkdirs` returns false when the directory already exists, so only a path that is still
        // not a directory counts as a failure.
        if (!directory.mkdirs() && !directory.isDirectory) {
            throw IOException("Could not create log export directory")
        }
        // `createTempFile` inserts a unique part between prefix and suffix, so two exports in the
        // same millisecond get different files.
        val output = File.createTempFile(
            "ScopeView-logs-${System.currentTimeMillis()}-",
            ".txt",
            directory,
        )
        // On any failure, the partly written file is deleted and the error is rethrown, so callers
        // never receive a truncated report.
        try {
            BufferedWriter(
                OutputStreamWriter(FileOutputStream(output), Charsets.UTF_8),
            ).use { writer ->
                writer.write(headerText)
                if (capture != null) {
                    writer.appendLine("Module and scope snapshot (JSON Lines; no fresh Root or network read)")
                    DiagnosticSnapshot.writeTo(
                        writer = writer,
                        capture = capture,
                    )
                    writer.appendLine()
                }
                // Autostart must be written first because its estimated boot time is handed to the
                // process exit section.
                val estimatedBootWallTimeMs = AutostartDiagnostics.writeTo(context, writer)
                ProcessExitDiagnostics.writeTo(context, writer, estimatedBootWallTimeMs)
                writer.appendLine()
                writer.appendLine("Recent application logs")
                // After a snapshot failure `logSnapshot` is empty, so an explanation line is
                // written instead.
                if (snapshotError == null) {
                    writer.write(logSnapshot)
                } else {
                    writer.appendLine(
                        "Application log snapshot unavailable: $snapshotError; state snapshot is still included.",
                    )
                }
            }
        } catch (error: Exception) {
            output.delete()
            throw error
        }
        return output
    }

    fun shareIntent(
        context: Context,
        file: File,
    ): Intent {
        // The authority must match a provider declared for this package, and the file must lie
        // under one of its configured paths, or `getUriForFile` throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.files",
            file,
        )
        return Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .putExtra(Intent.EXTRA_SUBJECT, "ScopeView logs")
            .apply { clipData = ClipData.newRawUri("ScopeView logs", uri) }
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    private const val PER_USER_RANGE = 100_000

    /**
     * Returns one summary line. NameNotFoundException covers packages that are absent or hidden
     * from this app, and any other failure is reduced to its class name. `enabled` prints null
     * when ApplicationInfo is absent, and `launcher` prints null when the package has no launch
     * activity.
     */
    private fun packageSummary(
        context: Context,
        packageName: String,
    ): String =
        try {
            val packageInfo = context.packageManager.getPackageInfo(
                packageName,
                PackageManager.PackageInfoFlags.of(0),
            )
            val applicationInfo = packageInfo.applicationInfo
            val launcher = context.packageManager.getLaunchIntentForPackage(packageName)?.component
            "package=$packageName version=${AppLog.sanitize(packageInfo.versionName.orEmpty())} " +
                "code=${packageInfo.longVersionCode} enabled=${applicationInfo?.enabled} " +
                "launcher=${launcher?.flattenToShortString()}"
        } catch (error: PackageManager.NameNotFoundException) {
            "package=$packageName not_found_or_not_visible"
        } catch (error: Exception) {
            "package=$packageName lookup_failed=${error::class.java.simpleName}"
        }
}
