/*
 * Exercises ModuleReinstallManager's uninstall-then-install of com.example.alpha against the
 * device tree built by stubs/device-init. Every status the manager reports and every package it
 * says it installed are recorded. The manager is given a runner that calls each block inline, so
 * start and retryRootUninstall return with their work done and the lists can be checked at once.
 * One test follows the run to COMPLETE. The other denies su, checks that the module and the stored
 * checkpoint survive, then retries.
 */
package io.github.rennetor.scopeview.data

import android.app.Application
import io.github.rennetor.scopeview.domain.InstalledModule
import io.github.rennetor.scopeview.domain.ModuleReinstallIssue
import io.github.rennetor.scopeview.domain.ModuleReinstallPhase
import io.github.rennetor.scopeview.stubs.DevicePackageManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The reinstall after a signature mismatch, run by the manager on the stand-in device (stubs/). */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], shadows = [DevicePackageManager::class])
class ModuleReinstallManagerTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val device = File("target/device")
    private val alpha = InstalledModule("com.example.alpha", "Alpha Hook", "1.2", 3, null, "/data/app/com.example.alpha/base.apk")
    /**
     * The list is nullable because the status callback may receive null; mapNotNull below skips
     * such entries.
     */
    private val statuses = mutableListOf<ModuleReinstallStatus?>()
    private val installed = mutableListOf<String>()
    // Blocks run inline, so each call returns with its work done.
    private val manager by lazy {
        // The lambdas in order are: the inline runner, a check that always answers true, a no-op,
        // the status sink and the installed-package sink.
        ModuleReinstallManager(context, { it() }, { true }, {}, { statuses += it }, { installed += it })
    }

    @Before
    fun freshDevice() {
        assertEquals(0, ProcessBuilder("sh", "stubs/device-init", device.path).inheritIO().start().waitFor())
    }

    private fun alphaUpdate(): VerifiedApk {
        val file = File(context.filesDir, "update-cache/com.example.alpha_4.apk")
        // The device's built APK for code 4, name 1.3 is copied into update-cache and wrapped with
        // the same package, code and name.
        File(device, "apks/com.example.alpha_4.apk").copyTo(file, overwrite = true)
        return VerifiedApk(file, "com.example.alpha", 4, "1.3")
    }

    private fun alphaLine() = File(device, "packages.txt").readLines().firstOrNull { it.startsWith("com.example.alpha|") }

    @Test
    fun reinstallRunsThroughUninstallAndInstallToComplete() {
        assertTrue(manager.start(alpha, alphaUpdate()))

        // distinct keeps the first occurrence of each phase in order, so many statuses within one
        // phase collapse to one entry.
        val phases = statuses.mapNotNull { it?.checkpoint?.phase }.distinct()
        assertEquals(
            listOf(ModuleReinstallPhase.ROOT_UNINSTALLING, ModuleReinstallPhase.ROOT_INSTALLING, ModuleReinstallPhase.COMPLETE),
            phases,
        )
        assertNull(statuses.last()!!.issue)
        assertEquals(listOf("com.example.alpha"), installed)
        // The regex requires code 4 and name 1.3 in the third and fourth fields, followed by two
        // zero fields.
        assertTrue(alphaLine()!!.matches(Regex("com\\.example\\.alpha\\|\\d+\\|4\\|1\\.3\\|0\\|0\\|.*")))
        // The finished run leaves no checkpoint to restore.
        assertNull(ModuleReinstallStore(context).read())
    }

    @Test
    fun refusedRootKeepsTheModuleAndRetryCompletes() {
        File(device, "su.deny").createNewFile()
        assertTrue(manager.start(alpha, alphaUpdate()))
        val refused = statuses.last()!!
        assertEquals(ModuleReinstallIssue.PREFLIGHT_UNAVAILABLE, refused.issue)
        // The run stops before uninstalling, at WAITING_UNINSTALL, so the package line still shows
        // 3 and 1.2.
        assertEquals(ModuleReinstallPhase.WAITING_UNINSTALL, refused.checkpoint!!.phase)
        assertTrue(alphaLine()!!.contains("|3|1.2|"))
        // The stored checkpoint equals the last reported one, so the stop is persisted and not
        // just reported.
        assertEquals(refused.checkpoint, ModuleReinstallStore(context).read())

        File(device, "su.deny").delete()
        // The retry goes straight to the uninstall step with no new start call, and it uses the
        // checkpoint left by the refused run.
        manager.retryRootUninstall()
        assertEquals(ModuleReinstallPhase.COMPLETE, statuses.last()!!.checkpoint!!.phase)
        assertTrue(alphaLine()!!.contains("|4|1.3|"))
    }
}
