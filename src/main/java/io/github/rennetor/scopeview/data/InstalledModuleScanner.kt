/*
 * Finds installed packages that are Xposed-style modules and turns each into an InstalledModule. A
 * package counts as a module if its application meta-data marks it as legacy, or if its APK holds
 * modern or legacy entry-point files. readEntryPoints opens the APK only when the meta-data does
 * not already decide, and moduleFromPackage then builds the label and description. scan does this
 * for every installed package, sorts the result and logs a summary. scanPackage does it for one
 * name and reports unreadable APKs as errors.
 */
package io.github.rennetor.scopeview.data

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.SystemClock
import io.github.rennetor.scopeview.AppLog
import io.github.rennetor.scopeview.WorkPerformance
import io.github.rennetor.scopeview.WorkStage
import io.github.rennetor.scopeview.domain.InstalledModule
import java.io.IOException
import java.util.zip.ZipFile

class InstalledModuleScanner internal constructor(private val context: Context) {
    fun scan(): List<InstalledModule> {
        val start = SystemClock.elapsedRealtime()
        val packages = context.packageManager.getInstalledPackages(
            PackageManager.PackageInfoFlags.of(PackageManager.GET_META_DATA.toLong()),
        )
        // Counts packages whose APK could not be opened. It is only used in the summary log.
        var archiveReadErrors = 0
        val modules = packages.mapNotNull { packageInfo ->
            WorkPerformance.measure(
                stage = WorkStage.MODULE_INSPECT,
                packageName = packageInfo.packageName,
            ) {
                val entryPoints = readEntryPoints(packageInfo)
                if (entryPoints.readError) archiveReadErrors += 1
                moduleFromPackage(packageInfo, entryPoints)
            }
        }.sortedWith(
            compareBy<InstalledModule, String>(String.CASE_INSENSITIVE_ORDER) { it.label }
                .thenBy { it.packageName },
        )
        AppLog.i(
            event = "module_scan_summary",
            message = "packages_seen=${packages.size} modules=${modules.size} " +
                "archive_read_errors=$archiveReadErrors elapsed_ms=${SystemClock.elapsedRealtime() - start}",
        )
        return modules
    }

    fun scanPackage(packageName: String): InstalledModule? {
        val packageInfo = try {
            context.packageManager.getPackageInfo(
                packageName,
                PackageManager.PackageInfoFlags.of(PackageManager.GET_META_DATA.toLong()),
            )
        } catch (_: PackageManager.NameNotFoundException) {
            // An uninstalled package gives null rather than an error.
            return null
        }
        val entryPoints = readEntryPoints(packageInfo)
        val module = moduleFromPackage(packageInfo, entryPoints)
        // An unreadable APK is an error only when nothing else qualified the package. This lets
        // callers tell "not a module" (null) apart from "could not inspect". Legacy meta-data
        // modules never get here with readError set, because readEntryPoints returns early for
        // them.
        if (entryPoints.readError && module == null) throw IOException("Cannot inspect module APK")
        return module
    }

    private fun moduleFromPackage(
        packageInfo: PackageInfo,
        entryPoints: EntryPoints,
    ): InstalledModule? {
        // Packages without application info are skipped.
        val application = packageInfo.applicationInfo ?: return null
        val packageName = packageInfo.packageName
        // Any one of the three signals is enough. Without all of them the package is not a module.
        if (!isLegacyModule(packageInfo) && !entryPoints.modern && !entryPoints.legacy) {
            return null
        }
        val packageManager = context.packageManager
        // Uses the package name as the label if loading the label throws or gives a blank string.
        val label = runCatching { packageManager.getApplicationLabel(application).toString() }
            .getOrDefault(packageName)
            .ifBlank { packageName }
        val descriptionValue = application.metaData?.get("xposeddescription")
        // The description meta-data may be an Int resource id, resolved from the package's own
        // resources, or a literal value. A failed lookup or a blank text gives a null description.
        val description = when (descriptionValue) {
            is Int -> runCatching {
                packageManager.getText(packageName, descriptionValue, application)?.toString()
            }.getOrNull()
            else -> descriptionValue?.toString()
        }?.takeIf { it.isNotBlank() }

        return InstalledModule(
            packageName = packageName,
            label = label,
            versionName = packageInfo.versionName,
            versionCode = packageInfo.longVersionCode,
            description = description,
            apkPath = application.sourceDir,
        )
    }

    /**
     * The package counts as legacy if the "xposedminversion" key is present at all, or if
     * "xposedmodule" is true, 1 or any case of "true". A missing "xposedmodule" becomes the string
     * "null", so it does not match.
     */
    private fun isLegacyModule(packageInfo: PackageInfo): Boolean {
        val metadata = packageInfo.applicationInfo?.metaData ?: return false
        val value = metadata["xposedmodule"]
        return metadata.containsKey("xposedminversion") ||
            value == true ||
            value == 1 ||
            value.toString().equals("true", ignoreCase = true)
    }

    private fun readEntryPoints(packageInfo: PackageInfo): EntryPoints {
        // Legacy modules are already accepted by their meta-data, so their APK is never opened.
        if (isLegacyModule(packageInfo)) {
            return EntryPoints(modern = false, legacy = false, readError = false)
        }
        // A missing or blank APK path means no entry points, not a read error.
        val apkPath = packageInfo.applicationInfo?.sourceDir
            ?: return EntryPoints(modern = false, legacy = false, readError = false)
        if (apkPath.isBlank()) {
            return EntryPoints(modern = false, legacy = false, readError = false)
        }
        return try {
            ZipFile(apkPath).use { zip ->
                EntryPoints(
                    modern = zip.getEntry("META-INF/xposed/java_init.list") != null ||
                        zip.getEntry("META-INF/xposed/native_init.list") != null,
                    legacy = zip.getEntry("assets/xposed_init") != null,
                    readError = false,
                )
            }
        } catch (_: Exception) {
            // Any failure to open or read the archive is recorded as a read error, with no entry
            // points.
            EntryPoints(modern = false, legacy = false, readError = true)
        }
    }

    private data class EntryPoints(
        val modern: Boolean,
        val legacy: Boolean,
        val readError: Boolean,
    )
}
