/*
 * Installs an already verified APK as root and then confirms the result through PackageManager.
 * Each public entry point runs inside ApkCacheAccess.withUse and reaches installUsingCache. That
 * method first validates the candidate with candidateFailure, then runs one su script that copies
 * the file under /data/local/tmp and calls pm install. The script reports its progress through
 * marker lines on stdout, which two reader threads drain. Those lines become a Failure, or a
 * Success once the installed package info is read back. Whenever the first shell may have left the
 * copy behind, a second su call removes it.
 */
package io.github.rennetor.scopeview.data

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.SystemClock
import io.github.rennetor.scopeview.AppLog
import io.github.rennetor.scopeview.domain.InstalledModule
import io.github.rennetor.scopeview.domain.ReleaseVersionPolicy
import io.github.rennetor.scopeview.domain.VersionIdentity
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class RootApkInstaller(private val context: Context) {
    /**
     * Holds this instance's monitor, so calls to install and installNew never overlap;
     * installAfterUninstall takes no lock of its own.
     */
    @Synchronized
    fun install(module: InstalledModule, apk: VerifiedApk): RootApkInstallResult =
        ApkCacheAccess.withUse { installUsingCache(module, apk) }

    /** Installs a newly verified package only when it is still absent for this install request. */
    @Synchronized
    fun installNew(apk: VerifiedApk): RootApkInstallResult =
        ApkCacheAccess.withUse { installUsingCache(module = null, apk = apk, requireAbsent = true) }

    /** Installs a verified build of the module's package, which must no longer be installed. */
    internal fun installAfterUninstall(
        module: InstalledModule,
        apk: VerifiedApk,
    ): RootApkInstallResult = ApkCacheAccess.withUse { installUsingCache(module, apk, requireAbsent = true) }

    /**
     * With requireAbsent false a non-null module is required as the version baseline; a null
     * module on that path fails validation with INVALID_CANDIDATE.
     */
    private fun installUsingCache(
        module: InstalledModule?,
        apk: VerifiedApk,
        requireAbsent: Boolean = false,
    ): RootApkInstallResult {
        val started = SystemClock.elapsedRealtime()
        // Android user ids are uid divided by PER_USER_RANGE, e.g. uid 1010123 gives user 10,
        // which the script passes to pm.
        val userId = android.os.Process.myUid() / PER_USER_RANGE
        val packageName = module?.packageName ?: apk.packageName
        val expectedVersionName = apk.versionName
        // All file and metadata checks happen before any root shell starts, so a rejected
        // candidate never touches /data/local/tmp.
        candidateFailure(module, apk, userId, requireAbsent)?.let {
            AppLog.w(
                "root_install_end",
                "package=$packageName status=failure stage=${it.stage.name.lowercase(Locale.ROOT)} reason=${it.reason} elapsed_ms=${SystemClock.elapsedRealtime() - started}",
            )
            return it
        }
        val sourcePath = apk.file.canonicalFile.path
        val versionCode = apk.versionCode
        // A random UUID with its dashes removed gives each run its own staged path. The script
        // exits 50, 51 or 52 after printing a marker; with requireAbsent it rechecks pm path for
        // this user right before installing.
        val staged = "/data/local/tmp/ScopeView_${packageName}_${versionCode}_${UUID.randomUUID().toString().replace("-", "")}.apk"
        // The root shell copies the validated APK to a temporary path, removes it on exit and
        // reports each phase through marker lines on stdout.
        val script = "target=${shellQuote(staged)}; cleanup() { rm -f -- \"\$target\" || printf '$CLEANUP_FAILED_MARKER\\n'; }; trap cleanup EXIT; cp -- ${shellQuote(sourcePath)} \"\$target\" || { printf '${STAGE_FAILED_MARKER}:copy\\n'; exit 50; }; chmod 600 \"\$target\" || { printf '${STAGE_FAILED_MARKER}:permissions\\n'; exit 51; }; ${if (requireAbsent) {
            "case \"$(pm path --user $userId ${shellQuote(packageName)})\" in package:*) printf '$INSTALLED_VERSION_CHANGED_MARKER\\n'; exit 52 ;; esac; "
        } else {
            ""
        }}printf '$INSTALL_BEGIN_MARKER\\n'; pm install -r --user $userId \"\$target\""
        AppLog.i("root_install_start", "package=$packageName version_code=$versionCode user_id=$userId")

        val process = try {
            // If su cannot be started, nothing was staged, so this returns without any cleanup.
            ProcessBuilder("su", "-c", script).start()
        } catch (exception: Exception) {
            AppLog.e(
                "root_install_end",
                "package=$packageName status=failure stage=root reason=${exception.javaClass.simpleName} elapsed_ms=${SystemClock.elapsedRealtime() - started}",
                exception,
            )
            return RootApkInstallResult.Failure(RootApkInstallResult.Stage.ROOT, RootApkInstallResult.Reason.ROOT_UNAVAILABLE)
        }
        // Both pipes are drained at the same time, so a chatty stdout or stderr cannot fill its
        // buffer and stall the script while waitFor is waiting.
        val readers = Executors.newFixedThreadPool(2)
        var cleanupStaged = false
        var stagedCleanupFailed = false
        var cleanupUnconfirmed = false
        val result: RootApkInstallResult.Failure? = try {
            val stdoutTask = readers.submit(Callable { process.inputStream.readFully(MAX_OUTPUT_BYTES) })
            val stderrTask = readers.submit(Callable { process.errorStream.readFully(MAX_OUTPUT_BYTES) })
            // After 120 s the script's progress is unknown, so the staged file is treated as
            // possibly present and removed later.
            if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                cleanupStaged = true
                process.destroyForcibly()
                AppLog.w(
                    "root_install_end",
                    "package=$packageName status=failure stage=timeout elapsed_ms=${SystemClock.elapsedRealtime() - started}",
                )
                RootApkInstallResult.Failure(RootApkInstallResult.Stage.TIMEOUT, RootApkInstallResult.Reason.INSTALL_TIMED_OUT)
            } else {
                // The process has already exited, so the readers should be near EOF; the 3 s bound
                // keeps a stuck stream from hanging the install.
                val stdout = stdoutTask.get(3, TimeUnit.SECONDS)
                val stderr = stderrTask.get(3, TimeUnit.SECONDS)
                val exitCode = process.exitValue()
                // Without any marker the script never ran, so nothing was staged.
                cleanupStaged = INSTALL_BEGIN_MARKER in stdout.text ||
                    STAGE_FAILED_MARKER in stdout.text ||
                    INSTALLED_VERSION_CHANGED_MARKER in stdout.text ||
                    stdout.truncated
                // This marker means the shell's own trap failed to delete the copy; it only
                // affects the cleanup log, since the fallback removal runs anyway.
                if (stdout.text.contains(CLEANUP_FAILED_MARKER)) cleanupUnconfirmed = true
                // Order matters: truncated output can hide markers, so it is checked first. Stage
                // and version markers come before the begin check, and a missing begin marker
                // means the script never reached pm, e.g. su refused.
                when {
                    stdout.truncated -> RootApkInstallResult.Failure(RootApkInstallResult.Stage.PACKAGE_MANAGER, RootApkInstallResult.Reason.OUTPUT_TOO_LARGE, exitCode, combine(stdout.text, stderr.text))
                    stdout.text.contains(STAGE_FAILED_MARKER) -> RootApkInstallResult.Failure(
                        RootApkInstallResult.Stage.STAGE,
                        RootApkInstallResult.Reason.STAGING_FAILED,
                        exitCode,
                        pmOutput(stdout.text, stderr.text),
                    )
                    stdout.text.contains(INSTALLED_VERSION_CHANGED_MARKER) -> RootApkInstallResult.Failure(
                        RootApkInstallResult.Stage.VALIDATION,
                        RootApkInstallResult.Reason.INSTALLED_VERSION_CHANGED,
                        exitCode,
                        pmOutput(stdout.text, stderr.text),
                    )
                    INSTALL_BEGIN_MARKER !in stdout.text -> RootApkInstallResult.Failure(RootApkInstallResult.Stage.ROOT, RootApkInstallResult.Reason.ROOT_DENIED, exitCode, pmOutput(stdout.text, stderr.text))
                    // takeIf yields null, meaning installed, only when some non-marker stdout line
                    // is exactly "Success". For example, "SCOPEVIEW_INSTALL_BEGIN\nSuccess"
                    // passes, while exit 0 without that line becomes PM_SUCCESS_NOT_CONFIRMED.
                    exitCode == 0 -> RootApkInstallResult.Failure(
                        RootApkInstallResult.Stage.PACKAGE_MANAGER,
                        RootApkInstallResult.Reason.PM_SUCCESS_NOT_CONFIRMED,
                        exitCode,
                        pmOutput(stdout.text, stderr.text),
                    ).takeIf { pmStdout(stdout.text).lineSequence().none { line -> line.trim() == "Success" } }
                    else -> RootApkInstallResult.Failure(RootApkInstallResult.Stage.PACKAGE_MANAGER, RootApkInstallResult.Reason.PM_FAILED, exitCode, pmOutput(stdout.text, stderr.text))
                }
            }
        } catch (exception: Exception) {
            // Any exception while waiting or reading leaves the script's state unknown, so cleanup
            // is forced as for a timeout.
            cleanupStaged = true
            AppLog.e(
                "root_install_end",
                "package=$packageName status=failure stage=process reason=${exception.javaClass.simpleName}",
                exception,
            )
            RootApkInstallResult.Failure(RootApkInstallResult.Stage.PACKAGE_MANAGER, RootApkInstallResult.Reason.PM_FAILED)
        } finally {
            // The process is killed and the readers stopped before cleanup, so the fallback rm
            // cannot race a script still writing the staged file.
            if (process.isAlive) process.destroyForcibly()
            readers.shutdownNow()
            if (cleanupStaged) {
                val cleanupStarted = SystemClock.elapsedRealtime()
                val removed = removeStagedFile(staged)
                stagedCleanupFailed = !removed
                // A warning is logged only when the shell reported a failed cleanup or the
                // fallback failed; status "recovered" means the fallback succeeded after a shell
                // failure.
                if (cleanupUnconfirmed || !removed) {
                    AppLog.w(
                        "root_install_cleanup",
                        "package=$packageName status=${if (removed) "recovered" else "failure"} shell_cleanup_failed=$cleanupUnconfirmed fallback_removed=$removed elapsed_ms=${SystemClock.elapsedRealtime() - cleanupStarted}",
                    )
                }
            }
        }
        result?.let {
            val exitCode = it.exitCode ?: "unknown"
            AppLog.w(
                "root_install_end",
                "package=$packageName status=failure stage=${it.stage.name.lowercase(Locale.ROOT)} exit_code=$exitCode reason=${it.reason} pm_output=${AppLog.sanitize(it.output.orEmpty(), 900)} elapsed_ms=${SystemClock.elapsedRealtime() - started}",
            )
            // Every script-level failure carries whether the fallback removal failed.
            return it.copy(cleanupWarning = stagedCleanupFailed)
        }
        // pm's "Success" is not trusted alone: the package must now report the same version code
        // and name as the APK.
        val installed = packageInfo(packageName)
        if (installed != null && ReleaseVersionPolicy.sameVersion(
                VersionIdentity(versionCode, expectedVersionName),
                VersionIdentity(installed.longVersionCode, installed.versionName),
            )
        ) {
            AppLog.i(
                "root_install_end",
                "status=success package=$packageName version_code=$versionCode version_name=${AppLog.sanitize(expectedVersionName.orEmpty(), 120)} user_id=$userId elapsed_ms=${SystemClock.elapsedRealtime() - started}",
            )
            return RootApkInstallResult.Success(versionCode, expectedVersionName, userId, stagedCleanupFailed)
        }
        // Reaching here means pm claimed success but the package is missing or reports another
        // version.
        val installedCode = installed?.longVersionCode?.toString() ?: "not_installed"
        val installedName = installed?.versionName
        AppLog.e(
            "root_install_end",
            "package=$packageName status=failure stage=verify expected_version_code=$versionCode actual_version_code=$installedCode expected_version_name=${AppLog.sanitize(expectedVersionName.orEmpty(), 120)} actual_version_name=${AppLog.sanitize(installedName ?: "", 120)} elapsed_ms=${SystemClock.elapsedRealtime() - started}",
        )
        return RootApkInstallResult.Failure(RootApkInstallResult.Stage.VERIFY, RootApkInstallResult.Reason.POST_INSTALL_VERSION_MISMATCH)
    }

    /**
     * Returns null when the candidate may be installed, otherwise the first failing check,
     * evaluated in this order.
     */
    private fun candidateFailure(
        module: InstalledModule?,
        apk: VerifiedApk,
        userId: Int,
        requireAbsent: Boolean,
    ): RootApkInstallResult.Failure? {
        val packageName = module?.packageName ?: apk.packageName
        val expectedFileName = "${packageName}_${apk.versionCode}.apk"
        val cacheRoot = File(context.filesDir, CACHE_DIRECTORY).canonicalFile
        val sourceFile = runCatching { apk.file.canonicalFile }.getOrNull()
        // The file must be the canonical file directly inside filesDir/update-cache, named
        // package_versionCode.apk and non-empty. For package a.b and version 42, that is
        // update-cache/a.b_42.apk. With a module, the APK must also be newer than the module's
        // recorded version.
        val validMetadata = PACKAGE_NAME.matches(packageName) &&
            userId >= 0 &&
            apk.packageName == packageName &&
            (
                module == null ||
                    ReleaseVersionPolicy.isNewer(
                        VersionIdentity(module.versionCode, module.versionName),
                        VersionIdentity(apk.versionCode, apk.versionName),
                    )
            ) &&
            sourceFile != null &&
            sourceFile.parentFile == cacheRoot &&
            sourceFile.name == expectedFileName &&
            sourceFile.isFile &&
            sourceFile.length() > 0L
        if (!validMetadata) {
            return RootApkInstallResult.Failure(RootApkInstallResult.Stage.VALIDATION, RootApkInstallResult.Reason.INVALID_CANDIDATE)
        }

        // sourceFile is non-null here because validMetadata required it; a null archive result
        // means the file could not be parsed as a package.
        val archive = packageInfoForArchive(requireNotNull(sourceFile))
            ?: return RootApkInstallResult.Failure(RootApkInstallResult.Stage.VALIDATION, RootApkInstallResult.Reason.APK_UNREADABLE)
        // The version and package name claimed by the VerifiedApk must match what the archive
        // itself declares.
        if (
            archive.packageName != packageName ||
            !ReleaseVersionPolicy.sameVersion(
                VersionIdentity(apk.versionCode, apk.versionName),
                VersionIdentity(archive.longVersionCode, archive.versionName),
            )
        ) {
            return RootApkInstallResult.Failure(RootApkInstallResult.Stage.VALIDATION, RootApkInstallResult.Reason.APK_METADATA_MISMATCH)
        }
        if (requireAbsent) {
            // This app's own package is never installed through this path, and any package that is
            // present at all fails the absent-only request.
            if (packageName == context.packageName || packageInfo(packageName) != null) {
                return RootApkInstallResult.Failure(RootApkInstallResult.Stage.VALIDATION, RootApkInstallResult.Reason.INSTALLED_VERSION_CHANGED)
            }
            return null
        }
        val baseline = module ?: return RootApkInstallResult.Failure(RootApkInstallResult.Stage.VALIDATION, RootApkInstallResult.Reason.INVALID_CANDIDATE)
        val currentPackage = packageInfo(packageName)
            ?: return RootApkInstallResult.Failure(RootApkInstallResult.Stage.VALIDATION, RootApkInstallResult.Reason.MODULE_NOT_INSTALLED)
        // The installed package must still match the module's recorded version; otherwise it
        // changed since the module was read.
        if (!ReleaseVersionPolicy.sameVersion(
                VersionIdentity(baseline.versionCode, baseline.versionName),
                VersionIdentity(currentPackage.longVersionCode, currentPackage.versionName),
            )
        ) {
            return RootApkInstallResult.Failure(RootApkInstallResult.Stage.VALIDATION, RootApkInstallResult.Reason.INSTALLED_VERSION_CHANGED)
        }
        // This compares against the archive's own version, not the version claimed in apk,
        // although both already matched above.
        if (
            !ReleaseVersionPolicy.isNewer(
                VersionIdentity(currentPackage.longVersionCode, currentPackage.versionName),
                VersionIdentity(archive.longVersionCode, archive.versionName),
            )
        ) {
            return RootApkInstallResult.Failure(RootApkInstallResult.Stage.VALIDATION, RootApkInstallResult.Reason.CANDIDATE_NOT_NEWER)
        }
        return null
    }

    /**
     * Only NameNotFoundException maps to null; any other exception propagates to the caller.
     */
    private fun packageInfo(packageName: String): PackageInfo? = try {
        context.packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
    } catch (_: PackageManager.NameNotFoundException) {
        null
    }

    private fun packageInfoForArchive(file: File): PackageInfo? = context.packageManager.getPackageArchiveInfo(
        file.absolutePath,
        PackageManager.PackageInfoFlags.of(0),
    )

    /**
     * Reads to EOF even past the limit, so the writer never blocks on a full pipe. It keeps the
     * first limit bytes, e.g. 300000 bytes with limit 262144 keeps 262144 and sets truncated.
     * Output of exactly limit bytes is not marked truncated.
     */
    private fun InputStream.readFully(limit: Int): CapturedOutput = use {
        val builder = ByteArrayOutputStream(minOf(limit, 16_384))
        val buffer = ByteArray(8_192)
        var truncated = false
        while (true) {
            val read = read(buffer)
            if (read < 0) break
            val remaining = limit - builder.size()
            if (remaining > 0) builder.write(buffer, 0, minOf(read, remaining))
            if (read > remaining) truncated = true
        }
        CapturedOutput(String(builder.toByteArray(), Charsets.UTF_8), truncated)
    }

    /**
     * Drops lines starting with the shared SCOPEVIEW_ marker prefix, so only pm and shell text is
     * reported, capped at 4000 characters.
     */
    private fun pmOutput(stdout: String, stderr: String): String = combine(
        stdout.lineSequence().filterNot { it.startsWith("SCOPEVIEW_") }.joinToString("\n"),
        stderr,
    ).take(MAX_REPORTED_OUTPUT_CHARS)

    /**
     * Used only to search for pm's "Success" line once marker lines are removed.
     */
    private fun pmStdout(stdout: String): String = stdout.lineSequence()
        .filterNot { it.startsWith("SCOPEVIEW_") }
        .joinToString("\n")
        .trim()

    /**
     * True only if su starts, exits within 30 s with status 0 (rm, then a check that the path is
     * gone), and neither stream exceeds 8 KiB.
     */
    private fun removeStagedFile(path: String): Boolean {
        val process = runCatching {
            ProcessBuilder("su", "-c", "rm -f -- ${shellQuote(path)} && test ! -e ${shellQuote(path)}").start()
        }.getOrElse { return false }
        val readers = Executors.newFixedThreadPool(2)
        return try {
            val stdout = readers.submit(Callable { process.inputStream.readFully(8_192) })
            val stderr = readers.submit(Callable { process.errorStream.readFully(8_192) })
            process.waitFor(CLEANUP_TIMEOUT_SECONDS, TimeUnit.SECONDS) &&
                !stdout.get(3, TimeUnit.SECONDS).truncated &&
                !stderr.get(3, TimeUnit.SECONDS).truncated &&
                process.exitValue() == 0
        } catch (_: Exception) {
            if (process.isAlive) process.destroyForcibly()
            false
        } finally {
            if (process.isAlive) process.destroyForcibly()
            readers.shutdownNow()
        }
    }

    /**
     * Blank parts are dropped, so a single stream's output has no stray leading or trailing
     * newline.
     */
    private fun combine(stdout: String, stderr: String): String = listOf(stdout.trim(), stderr.trim())
        .filter(String::isNotBlank)
        .joinToString("\n")

    /**
     * Wraps the value in single quotes and rewrites each quote as '\'' so the shell sees one
     * literal word, e.g. it's becomes 'it'\''s'.
     */
    private fun shellQuote(value: String): String = "'${value.replace("'", "'\\''")}'"

    private data class CapturedOutput(val text: String, val truncated: Boolean)

    private companion object {
        const val PER_USER_RANGE = 100_000
        const val MAX_OUTPUT_BYTES = 256 * 1024
        const val MAX_REPORTED_OUTPUT_CHARS = 4_000
        const val TIMEOUT_SECONDS = 120L
        const val CLEANUP_TIMEOUT_SECONDS = 30L
        /**
         * Every marker starts with SCOPEVIEW_, which pmOutput and pmStdout rely on to strip them.
         */
        const val STAGE_FAILED_MARKER = "SCOPEVIEW_STAGE_ERROR"
        const val CACHE_DIRECTORY = "update-cache"
        const val INSTALL_BEGIN_MARKER = "SCOPEVIEW_INSTALL_BEGIN"
        const val INSTALLED_VERSION_CHANGED_MARKER = "SCOPEVIEW_INSTALLED_VERSION_CHANGED"
        const val CLEANUP_FAILED_MARKER = "SCOPEVIEW_CLEANUP_ERROR"
        /**
         * Limits package names to letters, digits, underscore and dot before they reach file names
         * and the shell script.
         */
        val PACKAGE_NAME = Regex("[A-Za-z0-9_.]+")
    }
}
