package io.github.rennetor.scopeview

import android.content.Context
import android.os.SystemClock
import io.github.rennetor.scopeview.data.BackgroundUpdateStore
import io.github.rennetor.scopeview.data.ModuleUpdateRepository
import io.github.rennetor.scopeview.data.OfficialCatalogRefresh
import io.github.rennetor.scopeview.data.OfficialCatalogRefreshResult
import io.github.rennetor.scopeview.data.OfficialCatalogSnapshot
import io.github.rennetor.scopeview.data.RepositorySourceStore
import io.github.rennetor.scopeview.data.RootModuleCatalogRepository
import io.github.rennetor.scopeview.data.RootModuleCatalogResult
import io.github.rennetor.scopeview.domain.ForegroundRefreshCooldown
import io.github.rennetor.scopeview.domain.UpdateState
import java.util.concurrent.atomic.AtomicBoolean

class ScopeViewState(context: Context) {
    private val appContext = context.applicationContext

    private val readPreferences = appContext.getSharedPreferences(WorkPerformance.PREFERENCES_NAME, Context.MODE_PRIVATE)

    private val installedModuleLoader: InstalledModuleLoader = PackageManagerInstalledModuleLoader(appContext)
    private val rootModuleCatalogRepository = RootModuleCatalogRepository(appContext, installedModuleLoader)
    private val repositorySource = RepositorySourceStore(appContext)
    private val updateRepository = ModuleUpdateRepository(
        OkHttpRemoteMetadataClient(),
        repositorySource.baseUrl
    )
    private val moduleCatalogReadInFlight = AtomicBoolean(false)
    private val foregroundRefreshCooldown = ForegroundRefreshCooldown(
        ForegroundRefreshCooldown.MANUAL_INTERVAL_MS
    )
    private var snapshot = ScopeViewSnapshot()

    private companion object

    // Reads the root catalog, merges official details, saves the result and updates the snapshot.
    fun refreshModuleCatalogInOperation(trigger: String) {
        try {
            // The attempt is recorded before any work, so even runs that fail or throw are
            // counted.
            BackgroundUpdateStore(appContext).recordCatalogAttempt()
            // While root access is denied or still being requested, the root read is not tried. A
            // ROOT_DENIED failure stands in for it, so resolve can still use the cache or the
            // network.
            val rootResult = if (current().rootAccess == RootAccessState.FAILED || current().rootAccess == RootAccessState.REQUESTING) {
                AppLog.i("module_catalog_root_skipped", "reason=authorization_pending_or_denied trigger=$trigger")
                RootModuleCatalogResult.Failure(RootModuleCatalogResult.Reason.ROOT_DENIED)
            } else {
                WorkPerformance.measure(WorkStage.MANAGER_CACHE) { rootModuleCatalogRepository.readCatalog() }
            }
            if (rootResult is RootModuleCatalogResult.Success) {
                // Only a successful root read replaces the stored base URL. It must happen before
                // setOfficialSource, or network fetches below would use the old source.
                repositorySource.baseUrl = rootResult.repositoryBaseUrl
            }
            updateRepository.setOfficialSource(baseUrl = repositorySource.baseUrl)
            val currentSnapshot = current()
            // The cache comes from the in-memory snapshot. A missing source defaults to the
            // manager-cache label and a missing timestamp to 0.
            val existingCache = currentSnapshot.moduleCatalog?.let { catalog ->
                OfficialCatalogSnapshot(
                    catalog = catalog,
                    source = currentSnapshot.moduleCatalogSource ?: "LSP_MANAGER_REPO_CACHE",
                    modifiedAtMillis = currentSnapshot.moduleCatalogModifiedAtMillis ?: 0L,
                    channelDefaulted = currentSnapshot.moduleCatalogDefaultChannel
                )
            }
            when (val resolved = OfficialCatalogRefresh.resolve(
                rootResult = rootResult,
                existingCache = existingCache,
                networkFetcher = { channel ->
                    updateRepository.fetchOfficialCatalog(channel)
                },
                networkMerge = { body, channel ->
                    updateRepository.parseOfficialCatalog(body, channel)
                },
                now = System.currentTimeMillis()
            )) {
                is OfficialCatalogRefreshResult.Success -> {
                    // distinct drops duplicate package names, so each module is targeted once.
                    val visibleModuleIds = current().modules.map { it.packageName }.distinct()
                    // Only cached official entries for modules on screen are merged in. With no
                    // cache, the resolved catalog is used unchanged.
                    val visibleCatalog = existingCache?.let { cache ->
                        OfficialCatalogRefresh.mergeOfficialDetails(
                            rootCatalog = resolved.snapshot.catalog,
                            officialVisibleEntries = cache.catalog.entries
                                .filterKeys { it in visibleModuleIds }
                        )
                    } ?: resolved.snapshot.catalog
                    // Details are fetched only for visible modules that exist in the catalog. With
                    // no modules this list is empty.
                    val targetedModuleIds = visibleModuleIds.filter { it in visibleCatalog.entries }
                    val detailResult = updateRepository.refreshOfficialDetails(
                        catalog = visibleCatalog,
                        moduleIds = targetedModuleIds
                    )
                    // Source and timestamp change only when at least one detail fetch succeeded.
                    // Otherwise the resolved values are kept.
                    val refreshedSnapshot = resolved.snapshot.copy(
                        catalog = detailResult.catalog,
                        source = if (detailResult.succeeded > 0) {
                            "OFFICIAL_MODULE_DETAILS_WITH_CACHE"
                        } else {
                            resolved.snapshot.source
                        },
                        modifiedAtMillis = if (detailResult.succeeded > 0) {
                            System.currentTimeMillis()
                        } else {
                            resolved.snapshot.modifiedAtMillis
                        }
                    )
                    // For example, succeeded=0, failed=0 and a resolve-level network failure gives
                    // true. Any failed detail also gives true, whatever the other counts are.
                    val networkFailed = detailResult.failed > 0 || (detailResult.succeeded == 0 && resolved.networkFailed)
                    val store = BackgroundUpdateStore(appContext)
                    store.saveCatalog(refreshedSnapshot.catalog, current().modules)
                    // The flag is written synchronously with commit, and only after a successful
                    // root read. An exception during the write reports false rather than aborting
                    // the refresh.
                    val directoryPersisted = if (rootResult is RootModuleCatalogResult.Success) {
                        runCatching {
                            readPreferences.edit()
                                .putBoolean(
                                    "catalog_read_succeeded_once",
                                    true
                                )
                                .commit()
                        }.getOrDefault(false)
                    } else {
                        // Without a root read this run, the outcome of earlier runs is reported.
                        readPreferences.getBoolean("catalog_read_succeeded_once", false)
                    }
                    // A successful resolve clears any earlier catalog error.
                    update {
                        it.copy(
                            moduleCatalog = refreshedSnapshot.catalog,
                            moduleCatalogSource = refreshedSnapshot.source,
                            moduleCatalogModifiedAtMillis = refreshedSnapshot.modifiedAtMillis,
                            moduleCatalogDefaultChannel = refreshedSnapshot.channelDefaulted,
                            catalogError = false
                        )
                    }
                    // This runs after update so the persisted lists match the new catalog.
                    persistLists()
                    // Re-read after persisting so the logged installed and update counts reflect
                    // this refresh.
                    val updatedSnapshot = current()
                    AppLog.i(
                        "module_catalog_refresh_end",
                        "status=success source=${refreshedSnapshot.source} " +
                            "channel=${refreshedSnapshot.catalog.preferredChannel} " +
                            "default_channel=${refreshedSnapshot.channelDefaulted} " +
                            "network_failed=$networkFailed detail_succeeded=${detailResult.succeeded} " +
                            "detail_failed=${detailResult.failed} " +
                            "catalog_count=${refreshedSnapshot.catalog.entries.size} " +
                            "installed_count=${updatedSnapshot.modules.size} " +
                            "update_available=${updatedSnapshot.updates.values.count { it.state == UpdateState.UPDATE_AVAILABLE }} " +
                            "persisted=$directoryPersisted"
                    )
                }

                is OfficialCatalogRefreshResult.Failure -> {
                    AppLog.w(
                        "module_catalog_refresh_end",
                        "status=failure reason=${resolved.reason} " +
                            "network_failed=${resolved.networkFailed}"
                    )
                    update {
                        it.copy(
                            catalogError = true
                        )
                    }
                }
            }
        } catch (error: Exception) {
            // Any exception in the refresh is logged and shown as a catalog error instead of
            // propagating.
            AppLog.e(
                "module_catalog_refresh_end",
                "status=failure reason=${error.javaClass.simpleName}",
                error
            )
            update {
                it.copy(
                    catalogError = true
                )
            }
        } finally {
            // This always runs, even after an exception, so the cooldown is closed and the
            // in-flight flag never stays set.
            foregroundRefreshCooldown.finishOperation(SystemClock.elapsedRealtime())
            moduleCatalogReadInFlight.set(false)
        }
    }
}
