/*
 * Runs the root-side repositories directly against the device tree that stubs/device-init rebuilds
 * under target/device before each test. The tests cover reading scopes from the config database,
 * mapping denied su and schema problems to failure reasons, and scanning installed modules. They
 * also cover reading the manager's catalog cache, posting and cancelling the root notification,
 * installing through pm, and the uninstall-then-install path with its preflight. Tests steer the
 * device through files: su.deny makes su refuse, and an SQL seed passed to initDevice swaps the
 * database. Results are checked by reading packages.txt, the notification files and data/local/tmp
 * back from the directory.
 */
package io.github.rennetor.scopeview.data

import android.app.Application
import io.github.rennetor.scopeview.domain.InstalledModule
import io.github.rennetor.scopeview.domain.ScopeAssignment
import io.github.rennetor.scopeview.stubs.DevicePackageManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The root jobs on the stand-in device (stubs/): su, app_process running the app's own root
 * programs, pm, dumpsys and the manager's database and files in target/device.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], shadows = [DevicePackageManager::class])
class RootDeviceTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val device = File("target/device")

    @Before
    fun freshDevice() = initDevice()

    /**
     * The installed alpha is code 3, name 1.2, and alphaUpdate moves it to code 4, name 1.3.
     */
    private val alpha = InstalledModule("com.example.alpha", "Alpha Hook", "1.2", 3, null, "/data/app/com.example.alpha/base.apk")

    // The device's built 1.3 of alpha, placed in the update cache as the downloader leaves it.
    private fun alphaUpdate(): VerifiedApk {
        val file = File(context.filesDir, "update-cache/com.example.alpha_4.apk")
        File(device, "apks/com.example.alpha_4.apk").copyTo(file, overwrite = true)
        return VerifiedApk(file, "com.example.alpha", 4, "1.3")
    }

    private fun installedLine(packageName: String) =
        File(device, "packages.txt").readLines().firstOrNull { it.startsWith("$packageName|") }

    companion object {
        private fun initDevice(sql: String? = null) {
            // listOfNotNull drops sql when it is null, so the script runs with or without a seed
            // file argument.
            val process = ProcessBuilder(listOfNotNull("sh", "stubs/device-init", "target/device", sql)).inheritIO().start()
            assertEquals(0, process.waitFor())
        }
    }

    @Test
    fun readsScopesOfSeveralModulesAndApps() {
        // The cast fails the test unless the read succeeded.
        val result = RootScopeRepository(context).readScopes() as RootScopeResult.Success
        // The list is compared whole, so both the order and the count of assignments matter. Notes
        // appears twice under alpha, for users 0 and 10.
        assertEquals(
            listOf(
                ScopeAssignment("com.example.alpha", "com.android.chrome", 0, true, true),
                ScopeAssignment("com.example.alpha", "com.example.notes", 0, true, true),
                ScopeAssignment("com.example.alpha", "com.example.notes", 10, true, true),
                ScopeAssignment("com.example.beta", "com.example.notes", 0, false, true),
                ScopeAssignment("com.example.beta", "system", 0, false, true),
            ),
            result.assignments,
        )
        // gamma has no scope and is still listed.
        assertEquals(
            listOf(true, false, true),
            listOf("alpha", "beta", "gamma").map { name ->
                result.moduleStates.single { it.modulePackageName == "com.example.$name" && it.userId == null }.enabled
            },
        )
    }

    @Test
    fun deniedSuAndUnsupportedSchemaAreReportedAsMapped() {
        File(device, "su.deny").createNewFile()
        // With su.deny present, both the scope reader and the catalog reader report ROOT_DENIED.
        assertEquals(RootScopeResult.Failure(RootScopeResult.Reason.ROOT_DENIED), RootScopeRepository(context).readScopes())
        assertEquals(
            RootModuleCatalogResult.Failure(RootModuleCatalogResult.Reason.ROOT_DENIED),
            RootModuleCatalogRepository().readCatalog(),
        )
        // Reseeding with the v0 SQL gives a database whose schema the reader rejects.
        initDevice("stubs/device/modules_config_v0.sql")
        assertEquals(RootScopeResult.Failure(RootScopeResult.Reason.UNSUPPORTED_SCHEMA), RootScopeRepository(context).readScopes())
        // Removing the database file changes the reason to DATABASE_UNAVAILABLE.
        File(device, "data/adb/lspd/config/modules_config.db").delete()
        assertEquals(RootScopeResult.Failure(RootScopeResult.Reason.DATABASE_UNAVAILABLE), RootScopeRepository(context).readScopes())
    }

    @Test
    fun findsModulesByMetadataOrEntryPoint() {
        val result = RootInstalledModuleRepository(context).scan() as RootModuleScanResult.Success
        assertEquals(listOf("Alpha Hook", "Beta Tweaks", "Gamma Shared"), result.modules.map { it.label })
        assertEquals("Hooks the notes app", result.modules.first().description)
        // Five packages were seen, while only three were reported as modules.
        assertEquals(5, result.packagesSeen)
        assertTrue(result.complete)
    }

    @Test
    fun readsManagerCatalogCache() {
        val result = RootModuleCatalogRepository().readCatalog() as RootModuleCatalogResult.Success
        // The raw JSON is returned unparsed and still holds alpha's 4-1.3 tag.
        assertTrue(result.json!!.contains("\"tagName\":\"4-1.3\""))
        assertEquals(io.github.rennetor.scopeview.domain.ReleaseChannel.BETA, result.releaseChannel)
        // The channel and repository base come from the manager's files alongside the JSON.
        assertEquals("https://modules-edgeone.lsposed.org/", result.repositoryBaseUrl)
    }

    @Test
    fun postsBlocksAndCancelsTheRootNotification() {
        // The posted notification appears as one file per user, package and tag under
        // notifications/.
        val posted = File(device, "notifications/0/io.github.rennetor.scopeview/scopeview_root_shortcut_1")
        assertEquals("posted", RootShortcutNotification.execute(context, post = true))
        assertTrue(posted.readText().contains("title=ScopeView\ntext=Tap to open ScopeView"))
        assertEquals("cancelled", RootShortcutNotification.execute(context, post = false))
        assertTrue(!posted.exists())
        // Listing the app's package in notifications/blocked makes a post answer blocked instead
        // of posted.
        File(device, "notifications/blocked").writeText("io.github.rennetor.scopeview\n")
        assertEquals("blocked", RootShortcutNotification.execute(context, post = true))
    }

    @Test
    fun installsAnUpdateThroughPm() {
        assertEquals(RootApkInstallResult.Success(4, "1.3", 0), RootApkInstaller(context).install(alpha, alphaUpdate()))
        // The whole line is compared, including the uid 10201 and the metadata field.
        assertEquals("com.example.alpha|10201|4|1.3|0|0|Alpha Hook|xposedmodule=true;xposeddescription=Hooks the notes app", installedLine("com.example.alpha"))
        // The staging directory data/local/tmp must be left empty after the install.
        assertTrue(File(device, "data/local/tmp").list()!!.isEmpty())
    }

    @Test
    fun reinstallsAfterUninstallAndRefusesSystemOrSharedPackages() {
        // prepare builds the request that the preflight and the uninstaller both take.
        val request = ModuleReinstallStore(context).prepare(alpha, alphaUpdate()).request
        val preflight = RootReplacementPreflight(context)
        assertEquals(ReplacementPreflight.READY, preflight.check(request))
        // A system package is refused as SYSTEM_PACKAGE, and gamma, which is installed for other
        // users, is refused as OTHER_USERS.
        assertEquals(ReplacementPreflight.SYSTEM_PACKAGE, preflight.check(request.copy(packageName = "com.android.chrome")))
        assertEquals(ReplacementPreflight.OTHER_USERS, preflight.check(request.copy(packageName = "com.example.gamma")))
        assertEquals(RootModuleUninstallResult.Success, RootModuleUninstaller(context).uninstall(request))
        assertEquals(null, installedLine("com.example.alpha"))
        assertEquals(RootApkInstallResult.Success(4, "1.3", 0), RootApkInstaller(context).installAfterUninstall(alpha, alphaUpdate()))
        // Only the package name and a uid starting with 10 are checked after the reinstall, not
        // the exact uid.
        assertTrue(installedLine("com.example.alpha")!!.startsWith("com.example.alpha|10"))
    }
}
