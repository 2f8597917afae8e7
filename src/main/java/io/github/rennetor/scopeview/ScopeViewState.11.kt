package io.github.rennetor.scopeview

import io.github.rennetor.scopeview.data.ApkValidationException
import io.github.rennetor.scopeview.data.RootApkInstallResult
import io.github.rennetor.scopeview.data.RootApkInstaller
import io.github.rennetor.scopeview.data.VerifiedApkDownloader
import io.github.rennetor.scopeview.domain.BulkUpdateOutcome
import io.github.rennetor.scopeview.domain.BulkUpdateOutcomeKind
import io.github.rennetor.scopeview.domain.ModuleAsset
import io.github.rennetor.scopeview.domain.ReleaseChannel
import io.github.rennetor.scopeview.domain.ReleaseVersionPolicy
import io.github.rennetor.scopeview.domain.SingleUpdateCoordinator
import io.github.rennetor.scopeview.domain.VersionIdentity
import java.io.InterruptedIOException

/**
 * Drives one module update from preflight checks through verified download to root install,
 * recording each step in per-package UI state.
 */
class ScopeViewState(
    private val rootApkInstaller: RootApkInstaller,
    private val singleUpdates: SingleUpdateCoordinator
) {
    /**
     * Volatile so a close on another thread is seen by the check made after the download finishes.
     */
    @Volatile private var closed = false

    /**
     * Mapped to DownloadProblem.ASSETS_CHANGED in the catch below.
     */
    private class AssetSelectionRequiredException : Exception()

    private fun performAssetInstall(
        target: InstallSubject,
        asset: ModuleAsset,
        expectedVersionCode: Long?,
        expectedVersionName: String?,
        officialReleaseTag: String?,
        releaseChannel: ReleaseChannel,
        allowRenamedSingle: Boolean,
        downloader: VerifiedApkDownloader
    ): BulkUpdateOutcome {
        val packageName = target.packageName
        val installedModule = target.installedModule
        /**
         * Snapshot taken when the target was chosen; the preflight checks compare it with the live
         * installed version.
         */
        val installed = target.installedModule?.let { VersionIdentity(it.versionCode, it.versionName) }
        /**
         * Clears every result from an earlier attempt on this package, so stale errors or
         * successes never show beside a fresh download.
         */
        update {
            it.copy(
                updatePhases = it.updatePhases + (packageName to ModuleUpdatePhase.DOWNLOADING),
                downloadProgress = it.downloadProgress + (packageName to 0),
                preparedApks = it.preparedApks - packageName,
                downloadErrors = it.downloadErrors - packageName,
                downloadFailureDetails = it.downloadFailureDetails - packageName,
                rootInstallFailures = it.rootInstallFailures - packageName,
                rootInstallSuccesses = it.rootInstallSuccesses - packageName,
                rootInstallCleanupWarnings = it.rootInstallCleanupWarnings - packageName
            )
        }
        AppLog.i("module_download_start", "package=$packageName current_version_code=${target.installedModule?.versionCode ?: "not_installed"} expected_version_code=${expectedVersionCode ?: "candidate"} expected_version_name=${AppLog.sanitize(expectedVersionName.orEmpty(), 120)} asset_size=${asset.sizeBytes}")
        try {
            val currentBeforeDownload = currentInstalledVersion(packageName)
            // Runs before the general change check so a removed module gets the more specific
            // MODULE_NOT_INSTALLED reason.
            if (installed != null && currentBeforeDownload == null) {
                val result = failRootPreflight(packageName, RootApkInstallResult.Reason.MODULE_NOT_INSTALLED)
                return result
            }
            // Any change in presence or version since the snapshot aborts before anything is
            // downloaded.
            if ((installed == null) != (currentBeforeDownload == null) ||
                installed != null && currentBeforeDownload != null &&
                !ReleaseVersionPolicy.sameVersion(installed, currentBeforeDownload)
            ) {
                val result = failRootPreflight(
                    packageName,
                    RootApkInstallResult.Reason.INSTALLED_VERSION_CHANGED
                )
                return result
            }
            // Skipped when no expected version code is given or the module is not installed.
            if (currentBeforeDownload != null && expectedVersionCode != null &&
                !ReleaseVersionPolicy.isNewer(
                    currentBeforeDownload,
                    VersionIdentity(expectedVersionCode, expectedVersionName)
                )
            ) {
                val result = failRootPreflight(packageName, RootApkInstallResult.Reason.CANDIDATE_NOT_NEWER)
                return result
            }
            // Starts at -1 so the first numeric callback always publishes, since progress 0 gives
            // stage 0.
            var lastReportedStage = -1
            val verifiedApk = downloader.downloadForInstall(
                packageName,
                installed,
                asset,
                expectedVersionCode,
                officialReleaseTag?.let { tag -> { recoverOfficialAsset(packageName, asset, tag, releaseChannel, allowRenamedSingle) } }
            ) { progress ->
                // Publish progress only when it moves to another 5% step or completes.
                val stage = progress?.div(5) ?: -1
                // For example, 37 and 38 both fall in stage 7, so 38 is dropped; 100 always
                // publishes.
                if (stage != lastReportedStage || progress == 100) {
                    lastReportedStage = stage
                    update { it.copy(downloadProgress = it.downloadProgress + (packageName to progress)) }
                }
            }
            update {
                it.copy(
                    updatePhases = it.updatePhases + (packageName to ModuleUpdatePhase.WAITING_INSTALL),
                    downloadProgress = it.downloadProgress - packageName,
                    preparedApks = it.preparedApks + (packageName to verifiedApk)
                )
            }
            AppLog.i("module_download_end", "package=$packageName status=verified version_code=${verifiedApk.versionCode} bytes=${verifiedApk.file.length()}")
            // Nothing is installed after close; this exception ends up reported as NETWORK by the
            // catch below.
            if (closed) throw InterruptedIOException("Closed")
            // A null result from withInstallation is reported as CANCELLED.
            val result = singleUpdates.withInstallation(packageName) {
                update {
                    it.copy(
                        updatePhases = it.updatePhases + (packageName to ModuleUpdatePhase.INSTALLING),
                        selfReplacementStarted = singleUpdates.selfReplacementStarted,
                        installingPackage = packageName
                    )
                }
                // The self-install checkpoint must succeed first; if it throws, the root installer
                // is never called.
                val checkpointError = try {
                    recordSelfInstall(verifiedApk)
                    null
                } catch (e: Throwable) {
                    e
                }
                val installResult = checkpointError?.let {
                    AppLog.e(
                        "self_update_checkpoint_failed",
                        "target_code=${verifiedApk.versionCode}",
                        it
                    )
                    RootApkInstallResult.Failure(
                        RootApkInstallResult.Stage.VALIDATION,
                        RootApkInstallResult.Reason.SELF_UPDATE_CHECKPOINT_FAILED
                    )
                } ?: try {
                    WorkPerformance.measure(WorkStage.ROOT_INSTALL) {
                        // Uses the snapshot, not the live check, to choose between a fresh install
                        // and a replacement.
                        if (installedModule == null) {
                            rootApkInstaller.installNew(verifiedApk)
                        } else {
                            rootApkInstaller.install(installedModule, verifiedApk)
                        }
                    }
                } catch (e: Throwable) {
                    AppLog.e("root_install_end", "package=$packageName status=failure stage=process reason=${e.javaClass.simpleName}", e)
                    RootApkInstallResult.Failure(RootApkInstallResult.Stage.PACKAGE_MANAGER, RootApkInstallResult.Reason.PM_FAILED)
                }
                val outcome = when (installResult) {
                    is RootApkInstallResult.Success -> {
                        update {
                            it.copy(
                                installingPackage = it.installingPackage.takeUnless { active -> active == packageName },
                                rootInstallFailures = it.rootInstallFailures - packageName,
                                rootInstallSuccesses = it.rootInstallSuccesses +
                                    (
                                        packageName to VersionIdentity(
                                            installResult.versionCode,
                                            installResult.versionName
                                        )
                                        ),
                                rootInstallCleanupWarnings = if (installResult.cleanupWarning) {
                                    it.rootInstallCleanupWarnings + packageName
                                } else {
                                    it.rootInstallCleanupWarnings - packageName
                                },
                                preparedApks = it.preparedApks - packageName
                            )
                        }
                        BulkUpdateOutcome.success()
                    }

                    is RootApkInstallResult.Failure -> {
                        update {
                            it.copy(
                                installingPackage = it.installingPackage.takeUnless { active -> active == packageName },
                                rootInstallFailures = it.rootInstallFailures + (packageName to installResult),
                                rootInstallCleanupWarnings = if (installResult.cleanupWarning) {
                                    it.rootInstallCleanupWarnings + packageName
                                } else {
                                    it.rootInstallCleanupWarnings - packageName
                                }
                            )
                        }
                        BulkUpdateOutcome.failed(installResult.reason.name)
                    }
                }
                // A successful install reconciles the package, and any failure is reported to
                // singleUpdates as a failed replacement.
                if (outcome.kind == BulkUpdateOutcomeKind.SUCCESS) {
                    reconcileInstalledPackage(packageName)
                } else {
                    singleUpdates.replacementFailed(packageName)
                }
                outcome
            } ?: BulkUpdateOutcome.failed("CANCELLED")
            return result
        } catch (error: Exception) {
            // Only HTTP 404 maps to LINK_EXPIRED; other status codes and every unrecognised
            // exception map to NETWORK.
            val reason = when {
                error is AssetSelectionRequiredException -> DownloadProblem.ASSETS_CHANGED
                error is VerifiedApkDownloader.HttpStatusException && error.statusCode == 404 ->
                    DownloadProblem.LINK_EXPIRED

                error is ApkValidationException -> when (error.reason) {
                    ApkValidationException.Reason.WRONG_PACKAGE -> DownloadProblem.WRONG_PACKAGE
                    ApkValidationException.Reason.WRONG_OFFICIAL_VERSION ->
                        DownloadProblem.WRONG_OFFICIAL_VERSION

                    ApkValidationException.Reason.NOT_NEWER -> DownloadProblem.NOT_NEWER
                }

                else -> DownloadProblem.NETWORK
            }
            update {
                it.copy(
                    installingPackage = it.installingPackage.takeUnless { active -> active == packageName },
                    downloadProgress = it.downloadProgress - packageName,
                    downloadErrors = it.downloadErrors + (packageName to reason),
                    downloadFailureDetails = if (error is ApkValidationException) {
                        it.downloadFailureDetails + (
                            packageName to DownloadFailureDetails(
                                expectedPackage = error.expectedPackage,
                                actualPackage = error.actualPackage,
                                expectedVersion = error.expectedVersion,
                                actualVersion = error.actualVersion
                            )
                            )
                    } else {
                        it.downloadFailureDetails - packageName
                    }
                )
            }
            AppLog.e("module_download_end", "package=$packageName status=failed validation=$reason reason=${error.javaClass.simpleName}")
            return BulkUpdateOutcome.failed(reason.name)
        } finally {
            // Runs on every exit, including the early preflight returns, so no package keeps a
            // stale phase.
            update {
                it.copy(
                    updatePhases = it.updatePhases - packageName,
                    selfReplacementStarted = singleUpdates.selfReplacementStarted
                )
            }
        }
    }

    private companion object
}
