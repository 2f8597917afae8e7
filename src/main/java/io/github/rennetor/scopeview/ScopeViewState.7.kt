package io.github.rennetor.scopeview

import android.content.Context
import android.os.SystemClock
import io.github.rennetor.scopeview.data.DiscoveryParser
import io.github.rennetor.scopeview.data.DiscoveryStore
import io.github.rennetor.scopeview.data.ModuleSourceStore
import io.github.rennetor.scopeview.data.ModuleUpdateRepository
import io.github.rennetor.scopeview.data.OfficialCatalogRefreshResult
import io.github.rennetor.scopeview.data.OfficialCatalogSnapshot
import io.github.rennetor.scopeview.data.OfficialDetailsRefreshResult
import io.github.rennetor.scopeview.data.RootModuleCatalogResult
import io.github.rennetor.scopeview.domain.DiscoveryModule
import io.github.rennetor.scopeview.domain.InstalledModule
import io.github.rennetor.scopeview.domain.ModuleUpdate
import io.github.rennetor.scopeview.domain.OfficialModuleCatalog
import io.github.rennetor.scopeview.domain.ReleaseChannel
import io.github.rennetor.scopeview.domain.UpdateState
import io.github.rennetor.scopeview.domain.VersionIdentity
import io.github.rennetor.scopeview.domain.matchesCustomSource
import java.util.concurrent.Executors

class ScopeViewState(
    context: Context,
    private val sourceStore: ModuleSourceStore,
    private val updateRepository: ModuleUpdateRepository,
) {
    /**
     * The application context is held instead of the caller's context, so an Activity passed in is
     * not kept alive by this object.
     */
    private val appContext = context.applicationContext
    /**
     * A cached pool starts threads as needed, so lookups for different packages do not wait on one
     * another.
     */
    private val batchExecutor = Executors.newCachedThreadPool()

    private companion object

    private fun fetchCatalogForChannel(
        channel: ReleaseChannel,
    ): OfficialModuleCatalog =
        updateRepository.fetchOfficialCatalog(channel) { body ->
            try {
                // Never overwrite the cached catalog with an empty one.
                val store = DiscoveryStore(appContext)
                val now = System.currentTimeMillis()
                val catalog = DiscoveryParser.parseCatalog(body)
                // An empty catalog makes require throw. The catch below then skips both the
                // first-seen reconcile and the write, and logs IllegalArgumentException as the
                // reason.
                require(catalog.isNotEmpty())
                store.reconcileFirstSeen(catalog.map(DiscoveryModule::packageName), now)
                store.writeCatalog(body, now)
            } catch (e: Throwable) {
                // Any Throwable is caught, so a cache-save failure is only logged and never fails
                // the catalog fetch itself.
                AppLog.w("discovery_cache_save_failed", "reason=${e.javaClass.simpleName}")
            }
        }

    private fun parseCatalogMeasured(
        body: String,
        channel: ReleaseChannel,
    ): OfficialModuleCatalog =
        WorkPerformance.measure(WorkStage.CATALOG_PARSE) {
            updateRepository.parseOfficialCatalog(body, channel)
        }

    private fun buildRefreshedSnapshot(
        current: OfficialCatalogSnapshot,
        request: OfficialDetailsRefreshResult,
        result: OfficialCatalogRefreshResult,
        versionCheckFailed: Boolean,
        snapshot: ScopeViewSnapshot,
    ): ScopeViewSnapshot {
        val refreshedCatalog = current.catalog
        val installedVersions =
            snapshot.modules.associate { it.packageName to VersionIdentity(it.versionCode, it.versionName) }
        val updates =
            WorkPerformance.measure(WorkStage.CATALOG_JOIN) {
                updateRepository.joinOfficialCatalog(
                    refreshedCatalog,
                    snapshot.modules,
                )
            }
        // Keeps a custom update only while the version it was looked up for still matches the
        // installed version, so an upgrade or downgrade drops stale results.
        val customUpdates =
            snapshot.customUpdates.filterKeys { packageName ->
                sameVersion(snapshot.customUpdateVersions[packageName], installedVersions[packageName])
            }
        // Trims the version map to the kept entries so both maps hold the same package keys.
        val customUpdateVersions = snapshot.customUpdateVersions.filterKeys(customUpdates::containsKey)
        return snapshot.copy(
            updates = applyCustomOverrides(updates, customUpdates, snapshot.customUpdateVersions, installedVersions),
            officialCatalog = refreshedCatalog,
            officialCatalogSource = current.source,
            officialCatalogCachedAtMillis = current.modifiedAtMillis,
            officialCatalogChannel = refreshedCatalog.preferredChannel,
            officialCatalogChannelDefaulted =
                (result as OfficialCatalogRefreshResult.Success).snapshot.channelDefaulted,
            officialCatalogAvailability = ModuleCatalogReadStatus.SUCCESS,
            officialCatalogFailureReason = null,
            officialVersionCheckFailed = versionCheckFailed,
            manualDetailsFailed = request.failed,
            customUpdates = customUpdates,
            customUpdateVersions = customUpdateVersions,
        )
    }

    private fun failedRefreshSnapshot(
        result: OfficialCatalogRefreshResult,
        it: ScopeViewSnapshot,
    ): ScopeViewSnapshot =
        it.copy(
            officialVersionCheckFailed =
                (result as OfficialCatalogRefreshResult.Failure).networkFailed,
            officialCatalogAvailability = ModuleCatalogReadStatus.FAILED,
            officialCatalogFailureReason = result.reason,
        )

    private fun unreadableCatalogSnapshot(it: ScopeViewSnapshot): ScopeViewSnapshot =
        it.copy(
            officialVersionCheckFailed = true,
            officialCatalogAvailability = ModuleCatalogReadStatus.FAILED,
            officialCatalogFailureReason = RootModuleCatalogResult.Reason.INVALID_RESPONSE,
        )

    fun checkCustomRelease(module: InstalledModule) =
        AppLog.withOperation("custom_release_lookup", module.packageName) {
            val current = current()
            if (!isOfficiallyUnlisted(current, module.packageName)) {
                AppLog.i(
                    "custom_release_lookup_rejected",
                    "package=${module.packageName} reason=officially_listed",
                )
                return@withOperation
            }
            // Prevents a second concurrent lookup for the same package. The mark added below is
            // always cleared in the completion update, whether or not the result is accepted.
            if (module.packageName in current.customLookupPackages) {
                AppLog.i(
                    "custom_release_lookup_rejected",
                    "package=${module.packageName} reason=already_running",
                )
                return@withOperation
            }
            val source = sourceStore.load()[module.packageName] ?: run {
                AppLog.i(
                    "custom_release_lookup_rejected",
                    "package=${module.packageName} reason=no_source",
                )
                return@withOperation
            }
            update {
                it.copy(customLookupPackages = it.customLookupPackages + module.packageName)
            }
            // Captured on the calling thread so log lines from the worker stay tied to this
            // operation.
            val operation = AppLog.captureOperation()
            submitWork(batchExecutor, WorkStage.RELEASE_FETCH) {
                AppLog.withOperation(operation, "github_release") {
                    val startedAt = SystemClock.elapsedRealtime()
                    val lookup =
                        runCatching {
                            // Any exception becomes a NETWORK_ERROR entry. Both outcomes then get
                            // the source attached, which matchesCustomSource checks later.
                            updateRepository.checkCustom(module, source)
                        }
                            .getOrElse {
                                AppLog.e(
                                    "custom_release_lookup_end",
                                    "package=${module.packageName} status=failure reason=${it.javaClass.simpleName}",
                                    it,
                                )
                                ModuleUpdate(
                                    packageName = module.packageName,
                                    state = UpdateState.NETWORK_ERROR,
                                )
                            }.copy(source = source)
                    // Read after the lookup finishes. If the package is gone, this is null.
                    val lookupVersion =
                        current()
                            .modules
                            .firstOrNull { it.packageName == module.packageName }
                            ?.let { VersionIdentity(it.versionCode, it.versionName) }
                    update {
                        // Only accept the result if the installed version and the configured
                        // source are still the ones that were looked up.
                        val accepted =
                            sameVersion(lookupVersion, VersionIdentity(module.versionCode, module.versionName)) &&
                                matchesCustomSource(
                                    lookup,
                                    sourceStore.load(),
                                )
                        it.copy(
                            // A failed lookup is stored as well, as a NETWORK_ERROR entry.
                            customUpdates = if (accepted) {
                                it.customUpdates + (module.packageName to lookup)
                            } else {
                                it.customUpdates
                            },
                            customUpdateVersions = if (accepted) {
                                it.customUpdateVersions +
                                    (module.packageName to VersionIdentity(module.versionCode, module.versionName))
                            } else {
                                it.customUpdateVersions
                            },
                            updates = if (
                                accepted &&
                                isOfficiallyUnlisted(it, module.packageName)
                            ) {
                                it.updates + (module.packageName to lookup)
                            } else {
                                it.updates
                            },
                            customLookupPackages = it.customLookupPackages - module.packageName,
                        )
                    }
                    AppLog.i(
                        "custom_release_lookup_end",
                        "package=${module.packageName} status=${lookup.state} " +
                            "asset_count=${lookup.assets.size} " +
                            "elapsed_ms=${SystemClock.elapsedRealtime() - startedAt}",
                    )
                }
            }
        }

    fun loadReleaseNotes(packageName: String) {
        val snapshot = current()
        val update = snapshot.updates[packageName] ?: return
        // Notes supplied with the update take precedence, and no fetch is started.
        val supplied = suppliedReleaseNotes(update)
        if (supplied != null) {
            update { it.copy(releaseNotes = it.releaseNotes + (packageName to supplied)) }
            return
        }
        // Without a release tag there is nothing to fetch, and no notes state is recorded.
        val tag = update.releaseTag ?: return
        val existing = snapshot.releaseNotes[packageName]
        // Matching notes that are LOADING or loaded are left alone, which avoids duplicate
        // fetches. FAILED ones are retried.
        if (existing?.matches(update) == true && existing.status != ReleaseNotesStatus.FAILED) {
            return
        }

        // Marked LOADING before submitting, so a repeated call returns early at the check above
        // instead of queuing another fetch.
        update {
            it.copy(
                releaseNotes =
                    it.releaseNotes +
                        (packageName to
                            ReleaseNotesState(tag, ReleaseNotesStatus.LOADING)),
            )
        }
        val operation = AppLog.captureOperation()
        submitWork(batchExecutor, WorkStage.RELEASE_NOTES, packageName) {
            AppLog.withOperation(operation, "release_notes") {
                loadReleaseNotesWork(packageName, tag, update)
            }
        }
    }

}
