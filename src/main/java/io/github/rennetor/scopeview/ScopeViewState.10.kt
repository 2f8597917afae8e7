package io.github.rennetor.scopeview

import android.os.SystemClock
import io.github.rennetor.scopeview.data.VerifiedApkDownloader
import io.github.rennetor.scopeview.domain.BulkUpdateOutcome
import io.github.rennetor.scopeview.domain.BulkUpdateOutcomeKind
import io.github.rennetor.scopeview.domain.DiscoveryModule
import io.github.rennetor.scopeview.domain.DiscoveryRelease
import io.github.rennetor.scopeview.domain.InstalledModule
import io.github.rennetor.scopeview.domain.ModuleAsset
import io.github.rennetor.scopeview.domain.ModuleUpdate
import io.github.rennetor.scopeview.domain.ReleaseChannel
import io.github.rennetor.scopeview.domain.ReleaseVersionPolicy

class ScopeViewState {

    /**
     * Queuing a single download clears any previous bulk-update summary, failures and message.
     */
    private fun markDownloadQueued(
        module: InstalledModule,
        current: ScopeViewSnapshot
    ): ScopeViewSnapshot =
        current.copy(
            singleUpdatePackages = singleUpdates.packages,
            updatePhases = current.updatePhases + (
                module.packageName to ModuleUpdatePhase.QUEUED
                ),
            bulkUpdateSummary = null,
            bulkUpdateFailures = null,
            bulkUpdateMessage = null
        )

    private fun runDownloadInstall(
        token: OperationContextToken,
        snapshot: ScopeViewSnapshot,
        moduleUpdate: ModuleUpdate?,
        module: InstalledModule,
        asset: ModuleAsset,
        allowRenamedSingle: Boolean,
        downloader: VerifiedApkDownloader,
        startedMillis: Long
    ) {
        AppLog.withOperation(token, "download_install") {
            var completed = false
            try {
                if (closed) return@withOperation
                val catalog = snapshot.moduleCatalog
                val catalogEntry = catalog?.entries?.get(module.packageName)
                // Null when there is no catalog or the catalog has no entry for this package.
                val release = catalog
                    ?.takeIf { catalogEntry != null }
                    ?.let { requireNotNull(catalogEntry).selectRelease(it.preferredChannel) }
                // The requested tag is kept when a version code pins it, or when it matches
                // the catalog's release for the preferred channel.
                val releaseTag = moduleUpdate?.releaseTag?.takeIf { requested ->
                    if (moduleUpdate?.expectedVersionCode != null) {
                        true
                    } else {
                        requested == release?.tag
                    }
                }
                val expectedVersionCode = moduleUpdate?.expectedVersionCode
                val expectedVersionName = moduleUpdate?.expectedVersionName
                // Falls back to STABLE when no update is given or it names no channel.
                val releaseChannel = moduleUpdate?.releaseChannel ?: ReleaseChannel.STABLE
                val batchAllowsRenamedSingle = !allowRenamedSingle && moduleUpdate?.assets?.size == 1
                val outcome = performUpdate(
                    module,
                    asset,
                    expectedVersionCode,
                    expectedVersionName,
                    releaseTag,
                    releaseChannel,
                    batchAllowsRenamedSingle,
                    downloader
                )
                // Any kind other than SUCCESS, or a thrown exception, reports the package as not
                // completed.
                completed = outcome.kind == BulkUpdateOutcomeKind.SUCCESS
                AppLog.i(
                    "module_update_end",
                    "package=${module.packageName} status=" +
                        outcome.kind.name.lowercase() +
                        " elapsed_ms=${SystemClock.elapsedRealtime() - startedMillis}"
                )
            } finally {
                // This cleanup also runs when the job exits early because the state is closed, or
                // when performUpdate throws.
                downloaders.remove(module.packageName)
                singleUpdates.complete(module.packageName, completed)
                update { markDownloadFinished(module, it) }
                // Cached lists are restored and cleanup is scheduled only after the last single
                // update finishes.
                if (!singleUpdateInFlight) {
                    if (deferredListRestore) restoreCachedLists()
                    scheduleAutomaticCleanup()
                }
            }
        }
    }

    /**
     * Drops the package's phase and copies the tracker's package set and self-replacement flag
     * into the snapshot.
     */
    private fun markDownloadFinished(
        module: InstalledModule,
        current: ScopeViewSnapshot
    ): ScopeViewSnapshot =
        current.copy(
            singleUpdatePackages = singleUpdates.packages,
            updatePhases = current.updatePhases - module.packageName,
            selfReplacementStarted = singleUpdates.selfReplacementStarted
        )

    fun installDiscoveryAsset(
        module: DiscoveryModule,
        release: DiscoveryRelease,
        asset: ModuleAsset
    ): Boolean {
        // Rejects an asset that is not listed in the given release, and a blank package name.
        if (asset !in release.assets || module.packageName.isBlank()) {
            return false
        }
        val snapshot = current()
        // Lock-free early exit. The locked block below decides.
        if (closed ||
            snapshot.moduleScanning ||
            bulkUpdateInFlight
        ) {
            return false
        }
        // Null when the tag gives no official version. The install then runs with no expected
        // version code or name.
        val identity = ReleaseVersionPolicy.officialVersion(release.tag)
        val packageName = module.packageName
        // The checks repeat under the lock because state can change after the first read. tryStart
        // comes last, so a call refused by any earlier check never reserves the package.
        synchronized(updateOperationLock) {
            if (closed || bulkUpdateInFlight || current().moduleScanning ||
                current().moduleReinstall?.pendingPackages.orEmpty().contains(packageName) ||
                !singleUpdates.tryStart(packageName)
            ) {
                return false
            }
            update {
                it.copy(
                    singleUpdatePackages = singleUpdates.packages,
                    updatePhases = it.updatePhases + (packageName to ModuleUpdatePhase.QUEUED)
                )
            }
        }
        // Registered before the work is submitted. The worker's finally block removes it whatever
        // the outcome.
        val downloader = VerifiedApkDownloader(appContext).also { downloaders[packageName] = it }
        // The worker logs under the operation captured on the calling thread.
        val discoveryInstallToken = AppLog.captureOperation()
        submitWork(downloadExecutor, WorkStage.SINGLE_UPDATE, packageName) {
            AppLog.withOperation(
                discoveryInstallToken,
                "discovery_download_install"
            ) {
                var completed = false
                try {
                    if (closed) return@withOperation
                    // Read on the worker, so it reflects the installed state when the job runs,
                    // not when it was queued.
                    val installed = currentInstalledModule(packageName, module.title)
                    val outcome = performAssetInstall(
                        InstallSubject(packageName, module.title, installed),
                        asset,
                        identity?.versionCode,
                        identity?.versionName,
                        release.tag,
                        release.channel,
                        false,
                        downloader
                    )
                    completed = outcome.kind == BulkUpdateOutcomeKind.SUCCESS
                } finally {
                    downloaders.remove(packageName)
                    singleUpdates.complete(packageName, completed)
                    update {
                        it.copy(
                            singleUpdatePackages = singleUpdates.packages,
                            updatePhases = it.updatePhases - packageName,
                            selfReplacementStarted = singleUpdates.selfReplacementStarted
                        )
                    }
                    if (!singleUpdateInFlight) {
                        if (deferredListRestore) restoreCachedLists()
                        scheduleAutomaticCleanup()
                    }
                }
            }
        }
        // True only means the job was queued. The install outcome is reported through the snapshot
        // and the completion call.
        return true
    }

    /**
     * Uses the installed module's label as the display name.
     */
    private fun performUpdate(
        module: InstalledModule,
        asset: ModuleAsset,
        expectedVersionCode: Long?,
        expectedVersionName: String?,
        officialReleaseTag: String? = null,
        releaseChannel: ReleaseChannel = ReleaseChannel.STABLE,
        allowRenamedSingle: Boolean = false,
        downloader: VerifiedApkDownloader = apkDownloader
    ): BulkUpdateOutcome =
        performAssetInstall(
            InstallSubject(module.packageName, module.label, module),
            asset,
            expectedVersionCode,
            expectedVersionName,
            officialReleaseTag,
            releaseChannel,
            allowRenamedSingle,
            downloader
        )
}
