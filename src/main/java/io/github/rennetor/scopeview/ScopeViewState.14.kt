package io.github.rennetor.scopeview

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.github.rennetor.scopeview.data.ActiveApkFiles
import io.github.rennetor.scopeview.data.ApkCacheUsage
import io.github.rennetor.scopeview.data.AutomaticApkCleanup
import io.github.rennetor.scopeview.data.CachedModuleLists
import io.github.rennetor.scopeview.data.InstalledModuleScanner
import io.github.rennetor.scopeview.data.ListSnapshotStore
import io.github.rennetor.scopeview.data.VerifiedApk
import io.github.rennetor.scopeview.domain.InstalledModule
import io.github.rennetor.scopeview.domain.ModuleUpdate
import io.github.rennetor.scopeview.domain.ScopeAssignment
import io.github.rennetor.scopeview.domain.ScopedApp
import io.github.rennetor.scopeview.domain.VersionIdentity
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean

internal class ScopeViewState(
    context: Context,
    private val moduleCatalogClient: ModuleCatalogClient,
    moduleAssetClient: ModuleAssetClient,
    updateInstaller: DeviceUpdateInstaller,
    updateDownloader: ModuleUpdateDownloader,
    updateInstallAuditLog: UpdateInstallAuditLog,
    releaseApkPreparer: ReleaseApkPreparer,
    moduleUpdateDownloadStore: ModuleUpdateDownloadStore,
    private val cacheExecutor: ExecutorService
) {
    interface Observer {
        fun onStateChanged(snapshot: ScopeViewSnapshot)
    }

    private val appContext = context.applicationContext
    private val objectLock = Any()
    @Volatile
    private var closed = false
    private val cacheFilesOwner = Any()
    private val observers = mutableListOf<Observer>()
    private val moduleScanner = InstalledModuleScanner(appContext)
    private val listStore = ListSnapshotStore(appContext)
    private val moduleCatalogReadInFlight = AtomicBoolean(false)
    private val pendingSystemInstallPackages = LinkedHashMap<String, VerifiedApk>()
    @Volatile
    private var bulkUpdateInFlight = false
    @Volatile
    private var displayScopeAssignments: List<ScopeAssignment>? = null
    private val mainHandler = AppLog.wrap(Handler(Looper.getMainLooper()), "UI")

    private var snapshot = ScopeViewSnapshot(
        moduleScanning = true,
        scopeLoading = listStore.hasAssignments,
        moduleCatalogWorking = true,
        apkCacheUsage = ApkCacheUsage.read(appContext)
    )
    private var observerQueuedAtNs = 0L
    private var observerCoalesced = 0
    private var observerOperation: OperationContextToken? = null
    private var observerUpdatePosted = false
    /**
     * The posted flag is cleared inside the lock before the snapshot is read. An update that
     * arrives after that point posts a fresh dispatch instead of being lost. Once closed, the
     * pending counters are reset and no observer is called.
     */
    private val dispatchObservers = Runnable {
        val delivery = synchronized(objectLock) {
            observerUpdatePosted = false
            if (closed) {
                observerCoalesced = 0
                observerQueuedAtNs = 0L
                observerOperation = null
                return@Runnable
            }
            // Fields are copied out under the lock so that observer callbacks run without holding
            // objectLock.
            ObserverDelivery(
                snapshot = snapshot,
                operation = observerOperation,
                queuedAtNs = observerQueuedAtNs,
                changes = observerCoalesced
            ).also {
                observerCoalesced = 0
                observerQueuedAtNs = 0L
                observerOperation = null
            }
        }
        val collectionNs = System.nanoTime()
        WorkPerformance.finish(
            stage = WorkStage.UI_DISPATCH,
            startedAtNs = delivery.queuedAtNs,
            completedAtNs = collectionNs,
            path = MAIN_THREAD_PATH
        )
        delivery.operation.withCurrent {
            AppLog.inContext("observer=ui changes=${delivery.changes}") {
                // Iterates over a copy, so an observer may add or remove observers from inside its
                // callback without breaking this loop.
                observers.toList().forEach { observer ->
                    val callbackStartNs = System.nanoTime()
                    observer.onStateChanged(delivery.snapshot)
                    WorkPerformance.measure(
                        stage = WorkStage.UI_OBSERVER,
                        path = MAIN_THREAD_PATH,
                        detail = "observer=${observer::class.java.simpleName}"
                    ) { }
                }
            }
        }
    }
    init {
        // Without stored assignments, any other cached lists are cleared before the cache is
        // restored.
        if (!listStore.hasAssignments) {
            listStore.clear()
        }
        restoreCachedLists()
    }

    fun addObserver(observer: Observer) {
        synchronized(objectLock) { observers += observer }
    }

    fun removeObserver(observer: Observer) {
        synchronized(objectLock) { observers -= observer }
    }

    // Custom updates are kept only while their recorded version still matches the installed module.
    private fun buildCachedSnapshot(
        current: ScopeViewSnapshot,
        cache: CachedModuleLists,
        fallbackUpdates: Map<String, ModuleUpdate> = emptyMap(),
        apps: List<ScopedApp> = emptyList(),
        modules: List<InstalledModule>
    ): ScopeViewSnapshot {
        val installedVersions = modules.associate {
            it.packageName to VersionIdentity(it.versionCode, it.versionName)
        }
        // A custom update is dropped when its recorded version is missing or differs from the
        // installed one. A module that is no longer installed has no installed version and loses
        // its custom update.
        val compatibleUpdates = current.customUpdates
            .filter { (packageName, _) ->
                sameVersion(
                    current.customUpdateVersions[packageName],
                    installedVersions[packageName]
                )
            }
        return current.copy(
            modules = modules,
            moduleScanAtMillis = cache.modulesReadAtMillis.takeIf { it > 0L },
            moduleScanMayBeStale = !cache.modulesComplete,
            customUpdates = compatibleUpdates,
            apps = apps,
            assignments = cache.assignments,
            scopeReadAtMillis = cache.scopesReadAtMillis.takeIf { it > 0L },
            scopeLoading = false,
            scopeModuleStates = cache.moduleStates,
            scopeModuleStatesComplete = cache.scopesReadAtMillis > 0L,
            moduleCatalog = cache.catalog,
            moduleCatalogSource = cache.catalogSource,
            moduleCatalogModifiedAtMillis = cache.catalogReadAtMillis.takeIf { it > 0L },
            moduleCatalogChannel = cache.catalog?.preferredChannel,
            moduleCatalogNetworkFailed = cache.catalogNetworkFailed,
            moduleCatalogDefaultChannel = cache.catalogChannelDefaulted,
            moduleCatalogReadStatus = when {
                // A catalog read already in flight reports READING even when a cached catalog
                // exists.
                moduleCatalogReadInFlight.get() -> ModuleCatalogReadStatus.READING
                cache.catalog == null -> ModuleCatalogReadStatus.NEVER_READ
                else -> ModuleCatalogReadStatus.SUCCESS
            },
            moduleCatalogDetailFailures = cache.catalogDetailFailures,
            officialUpdates = applyCustomOverrides(
                fallbackUpdates,
                compatibleUpdates,
                current.customUpdateVersions,
                installedVersions
            ),
            cacheLoaded = true,
            cacheUpdatedAtMillis = maxOf(
                cache.modulesReadAtMillis,
                maxOf(cache.scopesReadAtMillis, cache.catalogReadAtMillis)
            ).takeIf { it > 0L }
        )
    }

    private fun snapshotCacheData(value: ScopeViewSnapshot): CachedModuleLists = CachedModuleLists(
        modules = value.modules,
        modulesReadAtMillis = value.moduleScanAtMillis ?: 0L,
        modulesComplete = value.moduleScanAtMillis != null &&
            !value.moduleScanning &&
            !value.moduleScanFailed,
        assignments = value.assignments,
        displayIds = displayScopeAssignments,
        moduleStates = value.scopeModuleStates,
        scopesReadAtMillis = value.scopeReadAtMillis ?: 0L,
        apps = value.apps.associate { it.packageName to it.label },
        catalog = value.moduleCatalog,
        catalogReadAtMillis = value.moduleCatalogModifiedAtMillis ?: 0L,
        catalogSource = value.moduleCatalogSource,
        catalogNetworkFailed = value.moduleCatalogNetworkFailed,
        catalogDetailFailures = value.moduleCatalogDetailFailures,
        catalogChannelDefaulted = value.moduleCatalogDefaultChannel
    )

    private fun persistLists() {
        if (closed) {
            return
        }
        val current = current()
        // A failed write is logged and swallowed. The in-memory snapshot keeps its previous cache
        // fields.
        try {
            val cacheData = snapshotCacheData(current)
            listStore.write(cacheData)
            update {
                it.copy(
                    cacheLoaded = true,
                    cacheUpdatedAtMillis = maxOf(
                        cacheData.modulesReadAtMillis,
                        maxOf(cacheData.scopesReadAtMillis, cacheData.catalogReadAtMillis)
                    ).takeIf { value -> value > 0L }
                )
            }
            restoreCachedLists()
        } catch (thrown: Exception) {
            AppLog.e("list_cache_save_failed", "reason=${thrown.javaClass.simpleName}", thrown)
        }
    }

    private fun scheduleAutomaticCleanup() {
        // Cleanup is skipped while closed, while any single or bulk update is in flight, and after
        // the executor has shut down.
        if (closed || singleUpdateInFlight || bulkUpdateInFlight || cacheExecutor.isShutdown) {
            return
        }
        // The enabled flag is checked before submitting, so a disabled cleanup queues no work.
        if (!AutomaticApkCleanup(appContext).enabled) {
            return
        }
        cacheExecutor.submitWork(WorkStage.APK_CACHE_CLEAN) {
            AutomaticApkCleanup(appContext).run()?.let { result ->
                update { current ->
                    current.copy(
                        apkCacheUsage = result.usage ?: current.apkCacheUsage,
                        apkCacheCleanResult = result
                    )
                }
            }
        }
    }

    private fun reconcileInstalledPackage(packageName: String): Result<InstalledModule?> = WorkPerformance.measure(
        stage = WorkStage.INSTALL_RECONCILE,
        detail = packageName
    ) {
        // Scan or store failures are logged and returned as a failed Result rather than thrown. A
        // null module is still passed to the store.
        runCatching {
            val module = moduleScanner.scanPackage(packageName)
            val cacheData = listStore.observeModule(
                packageName = packageName,
                module = module,
                nowMillis = System.currentTimeMillis(),
                current = snapshotCacheData(current())
            )
            applyCachedLists(cacheData)
            module
        }.onFailure { thrown ->
            AppLog.e(
                "installed_package_reconcile_failed",
                "package=$packageName reason=${thrown.javaClass.simpleName}",
                thrown
            )
        }
    }

    /**
     * Every change is applied under objectLock, but at most one dispatch is posted to the main
     * thread at a time. Later changes before it runs only bump the counter and replace the
     * captured operation, so observers see the newest snapshot once.
     */
    private fun update(transform: (ScopeViewSnapshot) -> ScopeViewSnapshot) {
        val shouldPost = synchronized(objectLock) {
            snapshot = transform(snapshot)
            if (!closed) {
                // Re-registers the full set of prepared and pending-install APK files under
                // cacheFilesOwner on every change. It is skipped after close.
                ActiveApkFiles.set(
                    cacheFilesOwner,
                    (snapshot.preparedApks.values + pendingSystemInstallPackages.values).mapTo(LinkedHashSet()) { it.file }
                )
            }
            observerOperation = AppLog.captureOperation()
            observerCoalesced += 1
            if (!observerUpdatePosted) {
                observerQueuedAtNs = WorkPerformance.queuedNow()
                observerUpdatePosted = true
                true
            } else {
                false
            }
        }
        if (shouldPost) {
            mainHandler.post(dispatchObservers)
        }
    }

    private data class ObserverDelivery(
        val snapshot: ScopeViewSnapshot,
        val operation: OperationContextToken?,
        val queuedAtNs: Long,
        val changes: Int
    )

    private data class InstallSubject(
        val packageName: String,
        val label: String,
        val installedModule: InstalledModule?
    )

    private class AssetSelectionRequiredException : Exception()

    private companion object {
        const val MAIN_THREAD_PATH = "main"
    }
}
