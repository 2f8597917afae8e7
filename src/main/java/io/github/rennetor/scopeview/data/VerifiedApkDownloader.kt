/*
 * Downloads an APK over HTTPS into a temporary file in the app's private storage, checks it with
 * the package manager, and renames it to a file named by package and version code. Control runs
 * from download or downloadForInstall into downloadUsingCache, which calls transferAsset to try
 * the primary and then the fallback URL; each URL is fetched by transfer, which follows redirects
 * itself. The downloaded file must then pass, in order, a package name check, an optional official
 * version code check and a check that it is newer than the installed version. activeConnection is
 * shared between the downloading thread and cancel, and every step that finishes with a connection
 * disconnects it and sets it back to null.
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
import io.github.rennetor.scopeview.domain.ModuleAsset
import io.github.rennetor.scopeview.domain.ReleaseVersionPolicy
import io.github.rennetor.scopeview.domain.VersionIdentity
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection

class VerifiedApkDownloader(private val context: Context) {
    /**
     * Volatile so that cancel, running on another thread, sees the connection most recently stored
     * by the downloading thread.
     */
    @Volatile
    private var activeConnection: HttpsURLConnection? = null

    /**
     * Only disconnects the connection that is current; it does not interrupt the thread, so
     * between connections, when the field is null, this does nothing.
     */
    fun cancel() {
        activeConnection?.disconnect()
    }

    /**
     * Turns the installed module's code and name into the installed version, so the downloaded APK
     * must be newer than it.
     */
    fun download(
        module: InstalledModule,
        asset: ModuleAsset,
        expectedOfficialVersionCode: Long?,
        recoverMissingAsset: (() -> ModuleAsset?)? = null,
        progress: (Int) -> Unit
    ): VerifiedApk {
        return downloadForInstall(
            packageName = module.packageName,
            installedVersion = VersionIdentity(module.versionCode, module.versionName),
            asset = asset,
            expectedOfficialVersionCode = expectedOfficialVersionCode,
            recoverMissingAsset = recoverMissingAsset,
            progress = progress
        )
    }

    /**
     * A null installedVersion skips the newer-than-installed check. The package name is checked
     * inside ApkCacheAccess.withUse, before any file is created.
     */
    fun downloadForInstall(
        packageName: String,
        installedVersion: VersionIdentity?,
        asset: ModuleAsset,
        expectedOfficialVersionCode: Long?,
        recoverMissingAsset: (() -> ModuleAsset?)? = null,
        progress: (Int) -> Unit
    ): VerifiedApk {
        return ApkCacheAccess.withUse {
            require(packageName.matches(PACKAGE_NAME)) { "Invalid package name" }
            downloadUsingCache(
                packageName = packageName,
                installedVersion = installedVersion,
                asset = asset,
                expectedOfficialVersionCode = expectedOfficialVersionCode,
                recoverMissingAsset = recoverMissingAsset,
                progress = progress
            )
        }
    }

    private fun downloadUsingCache(
        packageName: String,
        installedVersion: VersionIdentity?,
        asset: ModuleAsset,
        expectedOfficialVersionCode: Long?,
        recoverMissingAsset: (() -> ModuleAsset?)?,
        progress: (Int) -> Unit
    ): VerifiedApk {
        // elapsedRealtime is monotonic, so the logged elapsed_ms is not affected by wall clock
        // changes.
        val startedAt = SystemClock.elapsedRealtime()
        AppLog.i(
            "apk_download_begin",
            "package=$packageName current_version_code=${installedVersion?.versionCode ?: "not_installed"} " +
                "expected_version_code=${expectedOfficialVersionCode ?: "candidate"} " +
                "advertised_size=${asset.sizeBytes}"
        )
        // The exists check comes first because mkdirs returns false for a directory that is
        // already there.
        val cacheDir = File(context.filesDir, CACHE_DIR).apply {
            if (!exists() && !mkdirs()) {
                throw IllegalStateException("Cannot create update cache")
            }
        }
        // createTempFile gives each call a unique name, so concurrent downloads never write the
        // same part file.
        val partFile = File.createTempFile("download-", ".part", cacheDir)

        // Captures partFile and progress, so the retry after a 404 writes to the same part file
        // and reports to the same callback.
        fun transfer(assetToUse: ModuleAsset): TransferResult =
            WorkPerformance.measure(
                stage = WorkStage.APK_TRANSFER,
                packageName = packageName
            ) {
                transferAsset(packageName, assetToUse, partFile, progress)
            }
        try {
            try {
                transfer(asset)
            } catch (error: HttpStatusException) {
                if (error.statusCode != HttpURLConnection.HTTP_NOT_FOUND || recoverMissingAsset == null) {
                    throw error
                }
                // Checked before the callback so that a cancelled download is not turned into an
                // asset refresh.
                if (Thread.currentThread().isInterrupted) throw InterruptedIOException("Cancelled")
                val recoveredAsset = recoverMissingAsset() ?: throw error
                AppLog.i(
                    "apk_download_retry",
                    "package=$packageName reason=refreshed_official_asset"
                )
                // Removes bytes left by the failed attempt; a later write would truncate the file
                // anyway.
                partFile.delete()
                transfer(recoveredAsset)
            }

            val packageInfo = WorkPerformance.measure(
                stage = WorkStage.APK_VALIDATE,
                packageName = packageName
            ) { packageInfoForArchive(partFile) }
            // getPackageArchiveInfo returns null when the file cannot be read as an APK.
            if (packageInfo == null) {
                AppLog.e("apk_validation", "package=$packageName status=invalid_apk")
                throw IllegalArgumentException("Downloaded file is not a readable APK")
            }
            val actualPackage = packageInfo.packageName.orEmpty()
            if (actualPackage != packageName) {
                AppLog.e(
                    "apk_validation",
                    "expected_package=$packageName actual_package=$actualPackage status=wrong_package"
                )
                throw ApkValidationException(
                    reason = ApkValidationException.Reason.WRONG_PACKAGE,
                    expectedPackage = packageName,
                    actualPackage = actualPackage
                )
            }

            // An expectedOfficialVersionCode of null means any version is accepted; with 42
            // expected and 41 downloaded, WRONG_OFFICIAL_VERSION is thrown.
            val actualVersion = packageInfo.longVersionCode
            if (
                expectedOfficialVersionCode != null &&
                actualVersion != expectedOfficialVersionCode
            ) {
                AppLog.e(
                    "apk_validation",
                    "package=$packageName expected_version_code=$expectedOfficialVersionCode " +
                        "actual_version_code=$actualVersion status=official_tag_mismatch"
                )
                throw ApkValidationException(
                    reason = ApkValidationException.Reason.WRONG_OFFICIAL_VERSION,
                    expectedVersion = expectedOfficialVersionCode,
                    actualVersion = actualVersion
                )
            }
            val actualVersionName = packageInfo.versionName
            // Throws NOT_NEWER whenever ReleaseVersionPolicy.isNewer returns false for the
            // installed and downloaded identities.
            if (installedVersion != null && !ReleaseVersionPolicy.isNewer(
                    installedVersion,
                    VersionIdentity(actualVersion, actualVersionName)
                )
            ) {
                AppLog.w(
                    "apk_validation",
                    "package=$packageName installed_version_code=${installedVersion.versionCode} " +
                        "downloaded_version_code=$actualVersion status=not_newer"
                )
                throw ApkValidationException(reason = ApkValidationException.Reason.NOT_NEWER)
            }
            // For example, package a.b with version code 42 becomes a.b_42.apk; PACKAGE_NAME
            // admits no slash, so the name cannot leave cacheDir.
            val finalFile = File(cacheDir, "${packageName}_$actualVersion.apk")
            // The old copy is deleted first because File.renameTo may fail when the target already
            // exists.
            if (finalFile.exists() && !finalFile.delete()) {
                throw IllegalStateException("Cannot replace cached APK")
            }
            if (!partFile.renameTo(finalFile)) {
                throw IllegalStateException("Cannot finalize downloaded APK")
            }
            AppLog.i(
                "apk_validation",
                "package=$packageName status=verified version_code=$actualVersion bytes=${finalFile.length()}"
            )
            AppLog.i(
                "apk_download_end",
                "package=$packageName status=success version_code=$actualVersion " +
                    "bytes=${finalFile.length()} elapsed_ms=${SystemClock.elapsedRealtime() - startedAt}"
            )
            return VerifiedApk(
                file = finalFile,
                packageName = actualPackage,
                versionCode = actualVersion,
                versionName = actualVersionName
            )
        } catch (error: Exception) {
            // The error is logged and rethrown unchanged, so callers still see
            // HttpStatusException, ApkValidationException or IOException types.
            AppLog.e(
                "apk_download_end",
                "package=$packageName status=failure failure_type=${error.javaClass.simpleName} " +
                    "elapsed_ms=${SystemClock.elapsedRealtime() - startedAt}",
                error
            )
            throw error
        } finally {
            // After a successful rename the part path no longer exists, so this delete only
            // matters on failure.
            partFile.delete()
            activeConnection?.disconnect()
            activeConnection = null
        }
    }

    private fun transferAsset(
        packageName: String,
        asset: ModuleAsset,
        destination: File,
        progress: (Int) -> Unit
    ): TransferResult {
        // distinct avoids fetching the same URL twice. If both URLs are null, the loop never runs
        // and error throws IllegalStateException.
        val candidates = listOfNotNull(asset.downloadUrl, asset.fallbackDownloadUrl).distinct()
        for (index in candidates.indices) {
            val attempt = index + 1
            if (Thread.currentThread().isInterrupted) throw InterruptedIOException("Cancelled")
            val source = if (index == 0) "primary" else "fallback"
            val startedAt = SystemClock.elapsedRealtime()
            AppLog.i("apk_download_attempt_start", "package=$packageName source=$source attempt=$attempt")
            try {
                val result = transfer(candidates[index], destination, source, attempt, progress)
                AppLog.i(
                    "apk_download_attempt_end",
                    "package=$packageName source=$source attempt=$attempt status=success " +
                        "http_code=${result.httpCode} bytes=${result.bytesWritten} " +
                        "redirects=${result.redirects} elapsed_ms=${SystemClock.elapsedRealtime() - startedAt}"
                )
                return result
            } catch (error: Exception) {
                // Closes a connection that an exception left open before the next URL opens its
                // own.
                activeConnection?.disconnect()
                activeConnection = null
                AppLog.w(
                    "apk_download_attempt_end",
                    "package=$packageName source=$source attempt=$attempt status=failure " +
                        "http_code=${(error as? HttpStatusException)?.statusCode ?: "unknown"} " +
                        "bytes=${destination.length()} failure_type=${error.javaClass.simpleName} " +
                        "elapsed_ms=${SystemClock.elapsedRealtime() - startedAt}"
                )
                if (Thread.currentThread().isInterrupted) throw InterruptedIOException("Cancelled")
                // The last candidate's own exception is rethrown, so a 404 keeps its status code
                // for the caller's retry check.
                if (index == candidates.lastIndex) throw error
                destination.delete()
            }
        }
        error("No HTTPS asset URL")
    }

    private fun transfer(
        url: String,
        destination: File,
        source: String,
        attempt: Int,
        progress: (Int) -> Unit
    ): TransferResult {
        var current = url
        // repeat runs MAX_REDIRECTS + 1 = 6 times. redirects counts from 0 to 5, and a 3xx
        // response on the iteration where it is 5 throws, so at most five redirects are followed.
        repeat(MAX_REDIRECTS + 1) { redirects ->
            if (Thread.currentThread().isInterrupted) throw InterruptedIOException("Cancelled")
            // The cast gives null for a non-HTTPS URL, which is then rejected.
            val connection = URL(current).openConnection() as? HttpsURLConnection
                ?: throw IllegalArgumentException("HTTPS is required")
            activeConnection = connection
            connection.apply {
                // Redirects are followed by hand so that each hop is counted and checked to be
                // HTTPS.
                instanceFollowRedirects = false
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                requestMethod = "GET"
                setRequestProperty("User-Agent", USER_AGENT)
            }
            // Reading responseCode sends the request and waits for the status line, so it can
            // throw on a timeout or a disconnect.
            val status = connection.responseCode
            if (status in 300..399) {
                if (redirects == MAX_REDIRECTS) error("Too many redirects")
                val location = connection.getHeaderField("Location") ?: error("Missing redirect")
                // A relative Location such as /file.apk is resolved against the current URL,
                // keeping its scheme and host.
                current = URL(URL(current), location).toString()
                // A location that cannot be parsed counts as not HTTPS and fails the require with
                // IllegalArgumentException.
                require(runCatching { URL(current).protocol == "https" }.getOrDefault(false)) {
                    "HTTPS redirect required"
                }
                if (AppLog.isDebugEnabled()) {
                    AppLog.d(
                        "apk_download_redirect",
                        "source=$source attempt=$attempt http_code=$status redirect=${redirects + 1}"
                    )
                }
                connection.disconnect()
                activeConnection = null
                // Moves on to the next iteration with current pointing at the new location.
                return@repeat
            }
            // Any status outside 200..299 becomes HttpStatusException carrying the code.
            if (status !in HttpURLConnection.HTTP_OK..299) throw HttpStatusException(status)

            // contentLengthLong is -1 when the length is unknown; progress is then reported only
            // as 100 at the end.
            val declaredSize = connection.contentLengthLong
            var written = 0L
            connection.inputStream.use { input ->
                FileOutputStream(destination, false).use { output ->
                    val buffer = ByteArray(65_536)
                    while (true) {
                        if (Thread.currentThread().isInterrupted) throw InterruptedIOException("Cancelled")
                        val count = input.read(buffer)
                        if (count < 0) break
                        written += count
                        output.write(buffer, 0, count)
                        if (declaredSize > 0) {
                            // For example, 3_000_000 bytes of 12_000_000 gives 25. The Long
                            // arithmetic avoids overflow, and coerceIn caps the value at 100 if
                            // the server sends more than it declared.
                            progress((written * 100 / declaredSize).toInt().coerceIn(0, 100))
                        }
                    }
                    // Syncs the written bytes to storage before the package manager reads the
                    // file.
                    output.fd.sync()
                }
            }
            connection.disconnect()
            activeConnection = null
            progress(100)
            return TransferResult(
                httpCode = status,
                bytesWritten = written,
                redirects = redirects
            )
        }
        error("Redirect did not resolve")
    }

    /**
     * Flags of 0 ask only for basic package data, which is enough for the name and version checks.
     */
    private fun packageInfoForArchive(file: File): PackageInfo? =
        context.packageManager.getPackageArchiveInfo(
            file.absolutePath,
            PackageManager.PackageInfoFlags.of(0)
        )

    /**
     * As an IOException, it takes the same paths through the catch blocks as other network
     * failures.
     */
    class HttpStatusException(val statusCode: Int) : IOException()

    /**
     * Holds the status code, byte count and redirect count, used only for the attempt log.
     */
    private data class TransferResult(
        val httpCode: Int,
        val bytesWritten: Long,
        val redirects: Int
    )

    private companion object {
        const val CACHE_DIR = "update-cache"
        const val MAX_REDIRECTS = 5
        const val TIMEOUT_MS = 15_000
        const val USER_AGENT = "ScopeView-Android"
        // matches needs the whole string to match, and + rejects an empty name.
        val PACKAGE_NAME = Regex("[A-Za-z0-9_.]+")
    }
}
