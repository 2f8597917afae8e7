package io.github.rennetor.scopeview

import android.content.Context
import android.content.pm.PackageManager
import io.github.rennetor.scopeview.data.ActiveApkFiles
import io.github.rennetor.scopeview.data.ApkCacheCleaner
import io.github.rennetor.scopeview.data.ModuleReinstallStore
import io.github.rennetor.scopeview.data.ModuleUpdateRepository
import io.github.rennetor.scopeview.data.RootApkInstallResult
import io.github.rennetor.scopeview.data.SelfUpdateStore
import io.github.rennetor.scopeview.data.VerifiedApk
import io.github.rennetor.scopeview.domain.BulkAssetSelection
import io.github.rennetor.scopeview.domain.BulkUpdateItemStatus
import io.github.rennetor.scopeview.domain.BulkUpdateMode
import io.github.rennetor.scopeview.domain.BulkUpdateOutcome
import io.github.rennetor.scopeview.domain.BulkUpdatePlan
import io.github.rennetor.scopeview.domain.BulkUpdateSummary
import io.github.rennetor.scopeview.domain.InstalledModule
import io.github.rennetor.scopeview.domain.ModuleAsset
import io.github.rennetor.scopeview.domain.OfficialAssetRecovery
import io.github.rennetor.scopeview.domain.ReleaseChannel
import io.github.rennetor.scopeview.domain.SingleUpdateCoordinator
import io.github.rennetor.scopeview.domain.VersionIdentity
import java.io.File
import java.nio.file.Files
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicBoolean

internal class ScopeViewState(
    context: Context,
    developerApiTokenStore: DeveloperApiTokenStore,
    securityMetricsStore: SecurityMetricsStore,
    private val selfUpdateStore: SelfUpdateStore,
) {
    /**
     * Signals that fresh assets were fetched but none could be picked automatically for the
     * original asset.
     */
    private class AssetSelectionRequiredException : Exception()

    private val appContext = context.applicationContext
    private val updateRepository = ModuleUpdateRepository(
        context = appContext,
        developerApiTokenProvider = { pkg ->
            developerApiTokenStore.tokenFor(OfficialCatalog.normalizePackageName(pkg))
        },
        developerApiTokenPublisher = { pkg, token ->
            developerApiTokenStore.replaceTokenFingerprint(
                OfficialCatalog.normalizePackageName(pkg),
                token,
            )
        },
        isDeviceTime = deviceTimeProtector(),
        onDeviceTimeMismatch = { packageName, reasonCode, observedAtMillis ->
            securityMetricsStore.recordTimeProtectionMismatch(
                packageName,
                reasonCode,
                observedAtMillis,
            )
        },
    )
    private val singleUpdates = SingleUpdateCoordinator()
    /**
     * A single thread keeps scans and cleans of the cache directory from running concurrently.
     */
    private val cacheExecutor = Executors.newSingleThreadExecutor()
    private val cacheOperationInFlight = AtomicBoolean(false)
    private val lock = Any()
    /**
     * Guarded by lock; insertion order is kept.
     */
    private val pendingSystemInstallPackages = LinkedHashMap<String, VerifiedApk>()
    private var snapshot = ScopeViewSnapshot()

    /**
     * Fetches the official release assets again and picks a replacement for [original].
     * Returns the replacement only when it points at a new download location.
     */
    private fun recoverOfficialAsset(
        packageName: String,
        original: ModuleAsset,
        releaseTag: String,
        channel: ReleaseChannel,
        allowRenamedSingle: Boolean,
    ): ModuleAsset? {
        // A catalog-preferred channel replaces the requested one only when it is a vector channel.
        val preferredChannel = current().moduleCatalog?.preferredChannel?.takeIf { it.isVector } ?: channel
        val assets = updateRepository.fetchOfficialReleaseAssets(packageName, releaseTag, preferredChannel)
            ?: return null
        update { previous ->
            val moduleUpdate = previous.updates[packageName]
            // The fetch ran without the state lock, so by now the module may point at another tag
            // or channel; stale assets are then discarded instead of overwriting newer state.
            if (moduleUpdate == null || moduleUpdate.releaseTag != releaseTag || moduleUpdate.releaseChannel != channel) {
                return@update previous
            }
            val moduleCatalog = previous.moduleCatalog
            val entry = moduleCatalog?.entries?.get(packageName)?.let { catalogEntry ->
                val channelEntry = when (channel) {
                    ReleaseChannel.STABLE ->
                        if (catalogEntry.latestRelease == releaseTag) {
                            catalogEntry.copy(latestReleaseAssets = assets)
                        } else {
                            catalogEntry
                        }
                    ReleaseChannel.BETA ->
                        if (catalogEntry.latestBetaRelease == releaseTag) {
                            catalogEntry.copy(latestBetaReleaseAssets = assets)
                        } else {
                            catalogEntry
                        }
                    ReleaseChannel.NIGHTLY ->
                        if (catalogEntry.latestSnapshotRelease == releaseTag) {
                            catalogEntry.copy(latestSnapshotReleaseAssets = assets)
                        } else {
                            catalogEntry
                        }
                    // Vector channels have no per-channel asset field here; their releases are
                    // matched by tag in the step below, as for every channel.
                    ReleaseChannel.VECTOR_STABLE, ReleaseChannel.VECTOR_PRERELEASE -> catalogEntry
                }
                channelEntry.copy(
                    vectorStableRelease = channelEntry.vectorStableRelease?.let { release ->
                        if (release.tag == releaseTag) release.copy(assets = assets) else release
                    },
                    vectorPrereleaseRelease = channelEntry.vectorPrereleaseRelease?.let { release ->
                        if (release.tag == releaseTag) release.copy(assets = assets) else release
                    },
                )
            }
            previous.copy(
                updates = previous.updates + (packageName to moduleUpdate.copy(assets = assets)),
                moduleCatalog = if (moduleCatalog != null && entry != null) {
                    moduleCatalog.copy(entries = moduleCatalog.entries + (packageName to entry))
                } else {
                    moduleCatalog
                },
            )
        }
        // Selection runs after the refreshed assets are stored, so the snapshot keeps them even
        // when no asset can be chosen and the exception is thrown.
        val asset = OfficialAssetRecovery.select(original, assets, channel, allowRenamedSingle)
            ?: throw AssetSelectionRequiredException()
        val hasNewDownloadLocation = OfficialAssetRecovery.hasNewDownloadLocation(original, asset)
        AppLog.i(
            "official_asset_recovery",
            "package=$packageName channel=$channel asset_count=${assets.size} retry=$hasNewDownloadLocation",
        )
        // Null tells the caller that the recovered asset would download from the same place, so
        // retrying is pointless.
        return if (hasNewDownloadLocation) asset else null
    }

    private fun failRootPreflight(
        packageName: String,
        reason: RootApkInstallResult.Reason,
    ): BulkUpdateOutcome {
        // Preflight failures are recorded at the VALIDATION stage, and the package's download
        // progress is removed so it no longer shows as downloading.
        val failure = RootApkInstallResult.Failure(RootApkInstallResult.Stage.VALIDATION, reason)
        update {
            it.copy(
                rootInstallFailures = it.rootInstallFailures + (packageName to failure),
                downloadProgress = it.downloadProgress - packageName,
            )
        }
        AppLog.w("root_install_preflight", "package=$packageName status=failure reason=$reason")
        return BulkUpdateOutcome.failed(reason.name)
    }

    /**
     * Returns null when the package is not installed; sourceDir becomes empty when no application
     * info is present.
     */
    private fun currentInstalledModule(packageName: String, label: String): InstalledModule? = try {
        val info = appContext.packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0L))
        InstalledModule(
            packageName = packageName,
            label = label,
            versionName = info.versionName,
            versionCode = info.longVersionCode,
            null,
            sourceDir = info.applicationInfo?.sourceDir.orEmpty(),
        )
    } catch (_: PackageManager.NameNotFoundException) {
        null
    }

    private fun currentInstalledVersion(packageName: String): VersionIdentity? = try {
        val info = appContext.packageManager.getPackageInfo(
            packageName,
            PackageManager.PackageInfoFlags.of(0L),
        )
        VersionIdentity(versionCode = info.longVersionCode, versionName = info.versionName)
    } catch (_: PackageManager.NameNotFoundException) {
        null
    }

    /**
     * Every item not skipped by selection counts as failed, e.g. 5 items with 2 skipped give total
     * 5, failed 3, skipped 2, downloaded 0.
     */
    private fun failedBulkSummary(plan: BulkUpdatePlan): BulkUpdateSummary {
        val outcomes = plan.items.map { item ->
            if (item.selection == BulkAssetSelection.SKIPPED) {
                BulkUpdateItemStatus.SKIPPED
            } else {
                BulkUpdateItemStatus.FAILED
            }
        }
        val skipped = outcomes.count { it == BulkUpdateItemStatus.SKIPPED }
        return BulkUpdateSummary(
            mode = BulkUpdateMode.REAL,
            total = outcomes.size,
            downloaded = 0,
            enqueued = 0,
            failed = outcomes.size - skipped,
            skipped = skipped,
            0,
            restartCheckpointActive = false,
        )
    }

    /** Runs [block] on [executor] inside the caller's log operation, measuring queue and run time. */
    private fun submitWork(
        executor: ExecutorService,
        stage: WorkStage,
        packageName: String? = null,
        block: () -> Unit,
    ): Future<*> {
        // Queue time and the log operation are captured on the calling thread, because the worker
        // thread has neither.
        val queuedNow = WorkPerformance.queuedNow()
        val parentOperation = AppLog.captureOperation()
        return executor.submit {
            AppLog.withOperation(parentOperation, "worker") {
                WorkPerformance.measure(stage, queuedNow, packageName = packageName, block = block)
            }
        }
    }

    fun refreshApkCache() {
        runApkCacheOperation(clean = false)
    }

    fun cleanApkCache() {
        runApkCacheOperation(clean = true)
    }

    private fun runApkCacheOperation(clean: Boolean) {
        // Only one scan or clean runs at a time; a call made while one is in flight, or after the
        // executor is shut down, is dropped without changing state.
        if (cacheExecutor.isShutdown || !cacheOperationInFlight.compareAndSet(false, true)) return
        // Flags are set before submission so the scanning or cleaning state is visible at once,
        // and a previous clean result is cleared.
        update {
            it.copy(
                apkCacheScanning = !clean,
                apkCacheCleaning = clean,
                apkCacheFailed = false,
                apkCacheCleanResult = null,
            )
        }
        AppLog.withOperation(if (clean) "apk_cache_clean" else "apk_cache_scan") {
            try {
                submitWork(
                    cacheExecutor,
                    if (clean) WorkStage.APK_CACHE_CLEAN else WorkStage.APK_CACHE_SCAN,
                ) {
                    try {
                        val cacheDir = File(appContext.filesDir.canonicalFile, "update-cache")
                        // Files still referenced by prepared or active installs are excluded from
                        // removal.
                        val protectedFiles = current().preparedApks.values.mapTo(LinkedHashSet()) { it.file }
                        protectedFiles.addAll(ActiveApkFiles.snapshot())
                        // The keys are copied under the lock so the directory scan below runs
                        // without holding it.
                        val pendingPackages = synchronized(lock) { pendingSystemInstallPackages.keys.toSet() }
                        // APKs of packages still waiting for the system installer must be kept.
                        if (pendingPackages.isNotEmpty() && !Files.isSymbolicLink(cacheDir.toPath())) {
                            cacheDir.listFiles()?.let { files ->
                                protectedFiles.addAll(
                                    files.filter { file ->
                                        pendingPackages.any { file.name.startsWith("${it}_") }
                                    },
                                )
                            }
                        }
                        val checkpoint = selfUpdateStore.read()
                        if (checkpoint != null) {
                            protectedFiles.add(
                                File(cacheDir, "${appContext.packageName}_${checkpoint.target.versionCode}.apk"),
                            )
                        }
                        ModuleReinstallStore(appContext).protectedFile()?.let { protectedFiles.add(it) }
                        val cleaner = ApkCacheCleaner(
                            cacheDir,
                            { apk ->
                                appContext.packageManager
                                    .getPackageArchiveInfo(apk.path, PackageManager.PackageInfoFlags.of(0L))
                                    ?.let { info ->
                                        CachedApkIdentity(
                                            info.packageName,
                                            VersionIdentity(info.longVersionCode, info.versionName),
                                        )
                                    }
                            },
                            { pkg -> currentInstalledVersion(pkg) },
                        )
                        if (clean) {
                            val result = cleaner.clean(protectedFiles)
                            update { it.copy(apkCacheCleaning = false, apkCacheCleanResult = result) }
                            AppLog.i(
                                "apk_cache_clean_end",
                                "busy=${result.busy} removed_count=${result.removedCount} " +
                                    "removed_bytes=${result.removedBytes} failures=${result.failedCount}",
                            )
                        } else {
                            val usage = cleaner.inspect(protectedFiles)
                            update { it.copy(apkCacheScanning = false, apkCacheUsage = usage) }
                            AppLog.i(
                                "apk_cache_scan_end",
                                "removable_count=${usage.removableCount} removable_bytes=${usage.removableBytes} " +
                                    "retained_count=${usage.retainedCount} failures=${usage.failedCount}",
                            )
                        }
                    } catch (e: Exception) {
                        update { it.copy(apkCacheScanning = false, apkCacheCleaning = false, apkCacheFailed = true) }
                        AppLog.e(
                            "apk_cache_operation_failed",
                            "clean=$clean reason=${e.javaClass.simpleName}",
                            e,
                        )
                    } finally {
                        // Cleared in finally so a failed scan or clean still lets the next
                        // operation start.
                        cacheOperationInFlight.set(false)
                    }
                }
            } catch (e: Exception) {
                // Reaching here means the task was never queued, so the worker's finally will not
                // run; the flag must be cleared here or every later cache operation would be
                // refused.
                cacheOperationInFlight.set(false)
                update { it.copy(apkCacheScanning = false, apkCacheCleaning = false) }
                AppLog.e("apk_cache_operation_rejected", "clean=$clean", e)
            }
        }
    }
}
