/*
 * Deletes stale APK files from the update-cache directory under filesDir, guarded by a stored
 * enabled flag. run first gathers the files that must survive: those ActiveApkFiles reports, the
 * APK of a pending self-update target, and the file ModuleReinstallStore protects. It then passes
 * them to an ApkCacheCleaner built by cleaner, stores the outcome in preferences and logs it.
 */
package io.github.rennetor.scopeview.data

import android.content.Context
import android.content.pm.PackageManager

import io.github.rennetor.scopeview.AppLog
import io.github.rennetor.scopeview.WorkPerformance
import io.github.rennetor.scopeview.WorkStage
import io.github.rennetor.scopeview.domain.VersionIdentity

import java.io.File

class AutomaticApkCleanup(private val context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(
        "automatic_apk_cleanup",
        Context.MODE_PRIVATE
    )

    var enabled: Boolean
        get() = preferences.getBoolean("enabled", true)
        set(value) = preferences.edit().putBoolean("enabled", value).apply()

    /**
     * Returns null when cleanup is disabled or any exception escapes. Otherwise it returns the
     * cleaner's result, after recording last_run, last_bytes and last_count.
     */
    fun run(): ApkCacheCleanResult? {
        if (!enabled) return null
        return try {
            WorkPerformance.measure(WorkStage.APK_CACHE_CLEAN) {
                val cacheDirectory = File(context.filesDir.canonicalFile, "update-cache")
                val activeFiles = ActiveApkFiles.snapshot().toMutableSet()
                val selfUpdate = SelfUpdateStore(context).read()
                selfUpdate?.let {
                    // Protection only works if the cached file uses exactly this name. For
                    // example, a target versionCode of 42 yields <packageName>_42.apk.
                    activeFiles += File(cacheDirectory, "${context.packageName}_${it.target.versionCode}.apk")
                }
                ModuleReinstallStore(context).protectedFile()?.let(activeFiles::add)
                // enabled is checked again after the protected set is gathered, so switching it
                // off during that step skips deletion.
                if (!enabled) return@measure null
                val result = cleaner(context, cacheDirectory).clean(activeFiles)
                preferences.edit()
                    .putLong("last_run", System.currentTimeMillis())
                    .putLong("last_bytes", result.removedBytes)
                    .putInt("last_count", result.removedCount)
                    .apply()
                AppLog.i(
                    "automatic_apk_cleanup_end",
                    "busy=${result.busy} removed_count=${result.removedCount} " +
                        "removed_bytes=${result.removedBytes} failures=${result.failedCount}"
                )
                result
            }
        } catch (error: Exception) {
            AppLog.e("automatic_apk_cleanup_failed", "reason=${error.javaClass.simpleName}", error)
            null
        }
    }

    companion object {
        /**
         * The first lambda reads an archive's package name and version without installing it, and
         * yields null when the archive cannot be parsed. The second looks up the installed version
         * of a package and yields null if it is not installed.
         */
        fun cleaner(context: Context, directory: File): ApkCacheCleaner = ApkCacheCleaner(
            directory,
            { file ->
                context.packageManager.getPackageArchiveInfo(
                    file.path,
                    PackageManager.PackageInfoFlags.of(0)
                )?.let { info ->
                    @Suppress("DEPRECATION")
                    CachedApkIdentity(
                        info.packageName,
                        VersionIdentity(info.longVersionCode, info.versionName)
                    )
                }
            },
            { packageName ->
                try {
                    val info = context.packageManager.getPackageInfo(
                        packageName,
                        PackageManager.PackageInfoFlags.of(0)
                    )
                    @Suppress("DEPRECATION")
                    VersionIdentity(info.longVersionCode, info.versionName)
                } catch (_: PackageManager.NameNotFoundException) {
                    null
                }
            }
        )
    }
}
