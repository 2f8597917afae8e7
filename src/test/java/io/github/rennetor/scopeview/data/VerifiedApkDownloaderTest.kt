/*
 * Drives VerifiedApkDownloader.download against APKs that StandInServer serves. The first test
 * expects an ApkValidationException with a reason in three cases: an APK of another package, a
 * version code other than the expected one, and an APK no newer than the installed module. It also
 * expects an empty update-cache afterwards. The second test expects a missing asset to be replaced
 * once through a callback, or to fail with the server's 404.
 */
package io.github.rennetor.scopeview.data

import android.app.Application
import io.github.rennetor.scopeview.domain.InstalledModule
import io.github.rennetor.scopeview.domain.ModuleAsset
import io.github.rennetor.scopeview.stubs.StandInServer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Downloads from the stand-in repository server (stubs/server) that the checks refuse. */
@RunWith(RobolectricTestRunner::class)
class VerifiedApkDownloaderTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val alpha = InstalledModule("io.github.stand.alpha", "Alpha Hook", "1.1.0", 110, null, "")
    private val releases = "https://github.com/stand-dev"

    /**
     * The name is the last path segment, for example alpha-1.2.0.apk, and the URL is the releases
     * base plus the path.
     */
    private fun asset(path: String) = ModuleAsset(path.substringAfterLast('/'), "$releases/$path", 0, null)

    @Before
    fun startStandIn() = StandInServer.start()

    /**
     * If the download succeeds, the result is null, and if it fails with another exception type,
     * the result is that exception; either way the cast throws and the test fails.
     */
    private fun refusal(module: InstalledModule, asset: ModuleAsset, expectedCode: Long?): ApkValidationException =
        runCatching { VerifiedApkDownloader(context).download(module, asset, expectedCode) {} }
            .exceptionOrNull() as ApkValidationException

    @Test
    fun refusesWrongPackageWrongTagAndNotNewer() {
        val bravo = refusal(alpha, asset("bravo/releases/download/30-3.0/bravo-3.0.apk"), null)
        assertEquals(ApkValidationException.Reason.WRONG_PACKAGE, bravo.reason)
        assertEquals("io.github.stand.bravo", bravo.actualPackage)

        val stable = asset("alpha/releases/download/120-1.2.0/alpha-1.2.0.apk")
        // 125 is expected but the served APK carries code 120, so the two codes disagree.
        val tag = refusal(alpha, stable, 125)
        assertEquals(ApkValidationException.Reason.WRONG_OFFICIAL_VERSION, tag.reason)
        assertEquals(listOf(125L, 120L), listOf(tag.expectedVersion, tag.actualVersion))

        // With 120 installed, the same APK matches the expected 120 and fails only for not being
        // newer.
        val current = alpha.copy(versionName = "1.2.0", versionCode = 120)
        assertEquals(ApkValidationException.Reason.NOT_NEWER, refusal(current, stable, 120).reason)
        // Nothing refused stays in the cache, not even the partial download.
        assertTrue(File(context.filesDir, "update-cache").list()!!.isEmpty())
    }

    @Test
    fun missingAssetIsRecoveredOnce() {
        val gone = asset("alpha/releases/download/120-1.2.0/alpha-old.apk")
        val recovered = asset("alpha/releases/download/120-1.2.0/alpha-1.2.0.apk")
        var asked = 0
        val apk = VerifiedApkDownloader(context).download(alpha, gone, 120, { asked++; recovered }) {}
        assertEquals(1, asked)
        assertEquals(File(context.filesDir, "update-cache/io.github.stand.alpha_120.apk").canonicalPath, apk.file.canonicalPath)
        // Without the callback the missing asset is not replaced, and the 404 reaches the caller.
        val failure = runCatching { VerifiedApkDownloader(context).download(alpha, gone, 120) {} }.exceptionOrNull()
        assertEquals(404, (failure as VerifiedApkDownloader.HttpStatusException).statusCode)
    }
}
