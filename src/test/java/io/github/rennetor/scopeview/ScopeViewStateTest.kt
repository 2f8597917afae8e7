/*
 * Drives ScopeViewState end to end against the device tree that stubs/device-init rebuilds in
 * target/device before every test, and against StandInServer. It covers root reads, single and
 * bulk updates, the signature-mismatch reinstall, the self-update report and the APK cache clean.
 * Each state comes from newState, so closeStates can close every one after the test. Background
 * work is awaited with awaitTrue, which polls current() instead of joining any worker.
 * grantedWithCatalog is the shared start: it requests root and returns only after the catalog read
 * reached SUCCESS, and installed versions are then checked by reading packages.txt straight from
 * the device directory.
 */
package io.github.rennetor.scopeview

import android.app.Application
import io.github.rennetor.scopeview.data.SelfUpdateStore
import io.github.rennetor.scopeview.domain.BulkUpdateItemProgress
import io.github.rennetor.scopeview.domain.BulkUpdateItemStatus
import io.github.rennetor.scopeview.domain.BulkUpdateMode
import io.github.rennetor.scopeview.domain.BulkUpdateProgress
import io.github.rennetor.scopeview.domain.ModuleReinstallPhase
import io.github.rennetor.scopeview.domain.SelfUpdateCheckpoint
import io.github.rennetor.scopeview.domain.UpdateState
import io.github.rennetor.scopeview.domain.VersionIdentity
import io.github.rennetor.scopeview.stubs.DevicePackageManager
import io.github.rennetor.scopeview.stubs.StandInServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The screen jobs through ScopeViewState on the stand-in device (stubs/device, reached through
 * stubs/su), whose packages the app's PackageManager answers from, and the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], shadows = [DevicePackageManager::class])
class ScopeViewStateTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    /**
     * The path is relative to the working directory, and the same path is given to device-init and
     * read by installedCode, so the two must agree.
     */
    private val device = File("target/device")
    /**
     * Every ScopeViewState a test makes is kept here, so closeStates reaches each one even when an
     * assertion fails partway.
     */
    private val states = mutableListOf<ScopeViewState>()

    @Before
    fun freshDevice() {
        // A non-zero exit from the init script fails the test here, before any state exists,
        // rather than later as missing packages.
        assertEquals(0, ProcessBuilder("sh", "stubs/device-init", device.path).inheritIO().start().waitFor())
        StandInServer.start()
    }

    @After
    fun closeStates() = states.forEach(ScopeViewState::close)

    /**
     * also registers the state before returning it, so it is closed even if the caller's later
     * setup throws.
     */
    private fun newState() = ScopeViewState(context).also(states::add)

    private fun awaitTrue(what: String, condition: () -> Boolean) {
        // The deadline is 60 s and the loop polls every 20 ms. A condition that is already true
        // returns at once without sleeping; otherwise check throws IllegalStateException naming
        // what.
        val deadline = System.currentTimeMillis() + 60_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /** Root granted on request: modules scanned through root, scopes read, catalog read and joined. */
    private fun grantedWithCatalog(): ScopeViewState = newState().apply {
        requestRootAccess()
        // The wait accepts FAILED as well as SUCCESS, so a failed catalog read ends the wait early
        // and is reported by the assertEquals below rather than as a 60 s timeout.
        awaitTrue("catalog") {
            current().moduleCatalogReadStatus.let { it == ModuleCatalogReadStatus.SUCCESS || it == ModuleCatalogReadStatus.FAILED }
        }
        assertEquals(ModuleCatalogReadStatus.SUCCESS, current().moduleCatalogReadStatus)
    }

    /**
     * Fields are split on '|' and the version code is the third, e.g. a line
     * "com.example.alpha|10201|4|1.3|..." gives 4. single fails if the package is absent or listed
     * twice.
     */
    private fun installedCode(packageName: String) =
        File(device, "packages.txt").readLines().single { it.startsWith("$packageName|") }.split('|')[2].toLong()

    @Test
    fun readsScopesScansModulesAndRestoresCachedLists() {
        val read = grantedWithCatalog().current()
        assertEquals(RootAccessState.GRANTED, read.rootAccess)
        assertEquals("root", read.moduleScanSource)
        assertEquals(listOf("Alpha Hook", "Beta Tweaks", "Gamma Shared"), read.modules.map { it.label })
        assertTrue(read.assignments.isNotEmpty())
        assertTrue(read.apps.any { it.packageName == "com.example.notes" })
        // The catalog from the manager's cache is joined with the scanned modules.
        assertEquals(UpdateState.UPDATE_AVAILABLE, read.updates.getValue("com.example.alpha").state)

        // This second state never requests root, so its lists must come from what the first state
        // left cached.
        val restored = newState()
        awaitTrue("list restore") { restored.current().listCacheLoaded }
        assertEquals(read.modules, restored.current().modules)
        assertEquals(read.assignments, restored.current().assignments)
        // Only the package keys of the updates are compared, not the entries themselves.
        assertEquals(read.updates.keys, restored.current().updates.keys)
    }

    @Test
    fun singleUpdateInstallsThroughRootAndFreesTheRow() {
        val state = grantedWithCatalog()
        val alpha = state.current().modules.single { it.packageName == "com.example.alpha" }
        // assets.single() requires alpha's update entry to hold exactly one asset.
        state.download(alpha, state.current().updates.getValue(alpha.packageName).assets.single())
        // The install counts as finished only when both updatingPackages and updatePhases are
        // empty.
        awaitTrue("install") { state.current().let { it.updatingPackages.isEmpty() && it.updatePhases.isEmpty() } }
        // The recorded success is code 4, name 1.3. installedCode then reads the same code 4 from
        // the device's own package list.
        assertEquals(VersionIdentity(4, "1.3"), state.current().rootInstallSuccesses[alpha.packageName])
        assertEquals(4L, installedCode(alpha.packageName))
        // The finished download no longer blocks the next scan.
        state.scanModules()
        // moduleScanning turns true right after scanModules, which shows the scan was taken and
        // not turned away.
        assertTrue(state.current().moduleScanning)
    }

    @Test
    fun signatureMismatchOffersAndRunsTheReinstall() {
        // The installed alpha carries another developer's signature, so pm refuses the served unsigned 1.3.
        File(device, "apks/com.example.alpha_3-other-developer.apk").copyTo(File(device, "data/app/com.example.alpha/base.apk"), overwrite = true)
        val state = grantedWithCatalog()
        val alpha = state.current().modules.single { it.packageName == "com.example.alpha" }
        state.download(alpha, state.current().updates.getValue(alpha.packageName).assets.single())
        // The row frees whether or not pm accepted the APK. The refusal shows in the candidates
        // and in the unchanged code 3 below.
        awaitTrue("refused install") { state.current().let { it.updatingPackages.isEmpty() && it.updatePhases.isEmpty() } }
        val candidates = state.signatureReinstallCandidates()
        // There is exactly one candidate: alpha, paired with the prepared APK's version code 4.
        assertEquals(listOf(alpha to 4L), candidates.map { it.module to it.apk.versionCode })
        assertEquals(3L, installedCode(alpha.packageName))
        // The screen's button: uninstall, then install the prepared 1.3.
        assertTrue(state.startModuleReinstalls(candidates))
        // The wait is on the reinstall checkpoint reaching COMPLETE, so a run that stops at an
        // earlier phase ends here as a timeout.
        awaitTrue("reinstall") { state.current().moduleReinstall?.checkpoint?.phase == ModuleReinstallPhase.COMPLETE }
        assertEquals(4L, installedCode(alpha.packageName))
    }

    @Test
    fun bulkUpdateRunsSelectedItemsAndSkipsTheRest() {
        // The manager's cache also lists a newer gamma, which the user skips.
        val repo = File(device, "data/user/0/org.lsposed.manager/files/repo.json")
        // The closing bracket of the cached JSON array is stripped and one gamma entry is
        // appended, which gives the plan two items.
        repo.writeText(
            repo.readText().trimEnd().removeSuffix("]") +
                """,{"name":"com.example.gamma","latestRelease":"2-1.0","releases":[{"name":"1.0","tagName":"2-1.0",""" +
                """"releaseAssets":[{"name":"gamma-1.0.apk","downloadUrl":"https://github.com/example/gamma/releases/download/2-1.0/gamma-1.0.apk","size":900}]}]}]""",
        )
        val state = grantedWithCatalog()
        // !! fails the test if no plan could be prepared.
        assertEquals(2, state.prepareBulkUpdatePlan()!!.items.size)
        assertTrue(state.skipBulkPlanItem("com.example.gamma"))
        assertTrue(state.executeSelectedBulkPlan())
        awaitTrue("bulk summary") { state.current().bulkSummary != null }
        val summary = state.current().bulkSummary!!
        // The counts are total 2 = 1 success (alpha) + 1 skipped (gamma) + 0 failed.
        assertEquals(listOf(2, 1, 1, 0), listOf(summary.totalCount, summary.successCount, summary.skippedCount, summary.failedCount))
        assertFalse(state.current().bulkProgress!!.isRunning)
        assertEquals(4L, installedCode("com.example.alpha"))
        // Gamma stays at code 1 because it was skipped, while alpha reached 4.
        assertEquals(1L, installedCode("com.example.gamma"))
    }

    @Test
    fun selfUpdateReportCarriesTheInterruptedBatchUntilDismissed() {
        // The app's own installed version is read so the checkpoint's previous matches it exactly
        // and its target sits one code above.
        val self = context.packageManager.getPackageInfo(context.packageName, 0)
        val installed = VersionIdentity(self.longVersionCode, self.versionName)
        // The checkpoint is saved before any state exists, with target one code above the
        // installed version and the app's own item still RUNNING in a REAL batch.
        SelfUpdateStore(context).save(
            SelfUpdateCheckpoint(
                target = VersionIdentity(installed.versionCode + 1, "next"),
                previous = installed,
                bulkProgress = BulkUpdateProgress(
                    BulkUpdateMode.REAL,
                    listOf(BulkUpdateItemProgress(context.packageName, BulkUpdateItemStatus.RUNNING)),
                ),
            ),
        )
        val state = newState()
        // There is no wait here, so the report must already be present on the first current()
        // after construction.
        val report = state.current().selfUpdateReport!!
        // The report is not confirmed, and the installed code equals previous, one below the
        // target.
        assertFalse(report.confirmed)
        // The item left RUNNING counts as one failure in the rebuilt summary.
        assertEquals(1, state.current().bulkSummary!!.failedCount)
        state.dismissSelfUpdateReport()
        assertNull(state.current().selfUpdateReport)
        // Dismissing also empties the store, so a later state would show no report.
        assertNull(SelfUpdateStore(context).read())
    }

    @Test
    fun apkCacheIsInspectedAndCleanedWithFreshUsage() {
        // A leftover .part file in update-cache is the single entry the scan should count as
        // removable.
        val part = File(context.filesDir, "update-cache/download-1.part").apply { parentFile!!.mkdirs(); writeText("stale") }
        val state = newState()
        state.refreshApkCache()
        // The wait requires both a usage value and the reading flag to be cleared.
        awaitTrue("cache usage") { state.current().let { it.apkCacheUsage != null && !it.apkCacheReading } }
        assertEquals(1, state.current().apkCacheUsage!!.removableCount)
        // The scan's worker frees the cache lane just after publishing, so the clean is asked again until taken.
        awaitTrue("cache clean") { state.current().apkCacheResult != null || run { state.cleanApkCache(); false } }
        // removedCount 1 is the stale .part file, which the next line confirms is gone from disk.
        assertEquals(1, state.current().apkCacheResult!!.removedCount)
        assertFalse(part.exists())
        // The shown usage follows the clean.
        assertEquals(0, state.current().apkCacheUsage!!.removableCount)
        // apkCacheError stays false through the scan and the repeated clean requests.
        assertFalse(state.current().apkCacheError)
    }
}
