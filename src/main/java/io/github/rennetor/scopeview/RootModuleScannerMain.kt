package io.github.rennetor.scopeview

import android.app.ActivityThread
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Looper
import java.util.zip.ZipFile
import kotlin.system.exitProcess
import org.json.JSONArray
import org.json.JSONObject

/**
 * Root entry point started by RootInstalledModuleRepository through app_process with the user id
 * as its only argument. It applies InstalledModuleScanner's module rule to every package of that
 * user and prints `SCOPEVIEW_MODULES:` with one-line JSON as its last line.
 */
internal object RootModuleScannerMain {
    private val PACKAGE_NAME = Regex("[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)+")

    @JvmStatic
    fun main(args: Array<String>) {
        val userId = args.firstOrNull()?.toIntOrNull()?.takeIf { it >= 0 } ?: run {
            System.err.println("usage: RootModuleScannerMain <userId>")
            exitProcess(2)
        }
        // Printed before any work, so a later failure still shows that su let the scan run.
        println("SCOPEVIEW_ROOT:granted")
        System.out.flush()
        // A plain app_process has no Context; the system context reaches every user's packages.
        Looper.prepareMainLooper()
        val packageManager = systemContext().packageManager
        val packages = packageManager.getInstalledPackagesAsUser(PackageManager.GET_META_DATA, userId)
        var readErrors = 0
        val modules = packages.mapNotNull { info ->
            val entryPoints = readEntryPoints(info)
            if (entryPoints == null) readErrors += 1
            moduleJson(packageManager, info, entryPoints ?: false)
        }.sortedWith(
            compareBy<JSONObject, String>(String.CASE_INSENSITIVE_ORDER) { it.getString("label") }
                .thenBy { it.getString("packageName") },
        )
        val payload = JSONObject()
            .put("userId", userId)
            .put("modules", JSONArray(modules))
            .put("packagesSeen", packages.size)
            .put("readErrors", readErrors)
        println("SCOPEVIEW_MODULES:$payload")
        System.out.flush()
        exitProcess(0)
    }

    private fun moduleJson(
        packageManager: PackageManager,
        info: PackageInfo,
        hasEntryPoint: Boolean,
    ): JSONObject? {
        val application = info.applicationInfo ?: return null
        if (!isLegacyModule(info) && !hasEntryPoint) return null
        val packageName = info.packageName
        val apkPath = application.sourceDir ?: return null
        // The same bounds RootInstalledModuleRepository checks; one bad entry would void the whole
        // payload there, so it is left out here.
        if (!PACKAGE_NAME.matches(packageName) || !apkPath.startsWith("/") || !apkPath.endsWith(".apk")) return null
        if (info.longVersionCode < 0) return null
        val label = runCatching { packageManager.getApplicationLabel(application).toString() }
            .getOrDefault(packageName)
            .ifBlank { packageName }
        val description = when (val value = application.metaData?.get("xposeddescription")) {
            is Int -> runCatching { packageManager.getText(packageName, value, application)?.toString() }.getOrNull()
            else -> value?.toString()
        }?.takeIf { it.isNotBlank() }
        return JSONObject()
            .put("packageName", packageName)
            .put("apkPath", apkPath)
            .put("versionCode", info.longVersionCode)
            .put("label", label)
            .put("versionName", info.versionName ?: JSONObject.NULL)
            .put("description", description ?: JSONObject.NULL)
    }

    // getSystemContext is declared to return ContextImpl, which is not public, so it is called
    // through reflection.
    private fun systemContext(): Context =
        ActivityThread::class.java.getMethod("getSystemContext").invoke(ActivityThread.systemMain()) as Context

    // Same rule as InstalledModuleScanner.isLegacyModule.
    private fun isLegacyModule(info: PackageInfo): Boolean {
        val metadata = info.applicationInfo?.metaData ?: return false
        val value = metadata.get("xposedmodule")
        return metadata.containsKey("xposedminversion") ||
            value == true ||
            value == 1 ||
            value.toString().equals("true", ignoreCase = true)
    }

    /**
     * True when the APK holds a modern or legacy entry-point file, null when it cannot be read.
     * Modules declared through metadata are never opened.
     */
    private fun readEntryPoints(info: PackageInfo): Boolean? {
        if (isLegacyModule(info)) return false
        val apkPath = info.applicationInfo?.sourceDir?.takeIf { it.isNotBlank() } ?: return false
        return try {
            ZipFile(apkPath).use { zip ->
                zip.getEntry("META-INF/xposed/java_init.list") != null ||
                    zip.getEntry("META-INF/xposed/native_init.list") != null ||
                    zip.getEntry("assets/xposed_init") != null
            }
        } catch (_: Exception) {
            null
        }
    }
}
