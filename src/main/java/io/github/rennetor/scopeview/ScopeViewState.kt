package io.github.rennetor.scopeview

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import io.github.rennetor.scopeview.data.IgnoredUpdatesStore
import io.github.rennetor.scopeview.data.InstalledModuleScanner
import io.github.rennetor.scopeview.data.ListSnapshotStore
import io.github.rennetor.scopeview.data.ModuleReinstallManager
import io.github.rennetor.scopeview.data.ModuleSourceStore
import io.github.rennetor.scopeview.data.ModuleUpdateRepository
import io.github.rennetor.scopeview.data.RepositorySourceStore
import io.github.rennetor.scopeview.data.RootApkInstaller
import io.github.rennetor.scopeview.data.RootInstalledModuleRepository
import io.github.rennetor.scopeview.data.RootModuleCatalogRepository
import io.github.rennetor.scopeview.data.RootScopeRepository
import io.github.rennetor.scopeview.data.ScopeHistoryStore
import io.github.rennetor.scopeview.data.SelfUpdateStore
import io.github.rennetor.scopeview.domain.BulkUpdateQueue
import io.github.rennetor.scopeview.domain.ForegroundRefreshCooldown
import io.github.rennetor.scopeview.domain.ModuleReinstallPhase
import io.github.rennetor.scopeview.domain.ScopeAssignment
import io.github.rennetor.scopeview.domain.SelfUpdateCheckpoint
import io.github.rennetor.scopeview.domain.SingleUpdateCoordinator
import io.github.rennetor.scopeview.domain.VersionIdentity
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Shared app state: each change replaces one immutable snapshot, and observers get the latest
 * snapshot on the main thread, with several quick changes merged into one delivery.
 */
class ScopeViewState(context: Context) {

    interface Observer {
        fun onStateChanged(snapshot: ScopeViewSnapshot)
    }

    private val appContext: Context = context.applicationContext
    private val rootRepository = RootScopeRepository(appContext)
    private val rootModuleCatalogRepository = RootModuleCatalogRepository()
    private val rootApkInstaller = RootApkInstaller(appContext)
    private val moduleScanner = InstalledModuleScanner(appContext)
    private val rootModuleScanner = RootInstalledModuleRepository(appContext)
    val discovery = DiscoveryState(appContext)
    private val rootLaunchChecked = AtomicBoolean(false)
    private val missingSuGuideConsumed = AtomicBoolean(false)
    private val pendingRootRequest = AtomicBoolean(false)
    private val sourceStore = ModuleSourceStore(appContext)
    private val readPreferences = appContext.getSharedPreferences(READ_PREFERENCES, Context.MODE_PRIVATE)
    private val selfUpdateStore = SelfUpdateStore(appContext)
    private val scopeHistoryStore = ScopeHistoryStore(appContext)
    private val ignoredUpdatesStore = IgnoredUpdatesStore(appContext)
    private val repositorySource = RepositorySourceStore(appContext)
    private val updateRepository = ModuleUpdateRepository().apply {
        setOfficialSource(repositorySource.baseUrl)
    }
    private val listStore = ListSnapshotStore(appContext)
    private val listCacheReadQueued = AtomicBoolean(false)
    private val cacheFilesOwner = Any()
    private val singleUpdates = SingleUpdateCoordinator(appContext.packageName)
    private val downloaders = ConcurrentHashMap<String, io.github.rennetor.scopeview.data.VerifiedApkDownloader>()
    /**
     * Up to three module downloads run at once. The factory wraps each task so the priority is set
     * by the worker thread itself, since setThreadPriority only affects the calling thread.
     */
    private val downloadExecutor = Executors.newFixedThreadPool(3) {
        Thread({
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND)
            it.run()
        }, "scopeview-module-download")
    }
    // Reload cached lists whenever another writer bumps the stored revision.
    private val listCacheListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "revision") restoreCachedLists()
    }
    private val apkDownloader = io.github.rennetor.scopeview.data.VerifiedApkDownloader(appContext)
    /**
     * Each single-thread executor runs its own kind of work in submission order.
     */
    private val background = Executors.newSingleThreadExecutor()
    private val batchExecutor = Executors.newSingleThreadExecutor()
    private val cacheExecutor = Executors.newSingleThreadExecutor {
        Thread({
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND)
            it.run()
        }, "scopeview-apk-cache")
    }
    private val cacheOperationInFlight = AtomicBoolean(false)
    private val mainHandler = Handler(Looper.getMainLooper())
    private val observers = CopyOnWriteArraySet<Observer>()
    private val lock = Any()
    private val updateOperationLock = Any()
    private val bulkUpdateQueue = BulkUpdateQueue()
    private val bulkCancelRequested = AtomicBoolean(false)
    @Volatile private var bulkUpdateInFlight = false
    private val rootReadInFlight = AtomicBoolean(false)
    private val moduleCatalogReadInFlight = AtomicBoolean(false)
    private val foregroundRefreshCooldown = ForegroundRefreshCooldown()
    private val pendingSystemInstallPackages = mutableMapOf<String, io.github.rennetor.scopeview.data.VerifiedApk>()
    private val systemInstallReconcileInFlight = AtomicBoolean(false)
    @Volatile private var closed = false
    /**
     * Being lazy, this is first built by restore() in init, after snapshot and the other fields
     * declared below it have been set.
     */
    internal val moduleReinstaller by lazy {
        ModuleReinstallManager(
            context = appContext,
            scheduler = { work ->
                submitWork(batchExecutor, WorkStage.INSTALL_RECONCILE) { work() }
            },
            beginExternalOperation = { packageName ->
                synchronized(updateOperationLock) {
                // Checked and reserved under updateOperationLock, so an external reinstall can
                // never start during a bulk update, a cache operation, after close, or while the
                // package is already reserved.
                if (closed || bulkUpdateInFlight || cacheOperationInFlight.get() ||
                    !singleUpdates.reserveExternal(packageName)
                ) {
                    false
                } else {
                    // The snapshot is marked while the lock is still held, so the reservation and
                    // the visible state change together.
                    update { it.copy(externalInstallingPackage = packageName) }
                    true
                }
            }
            },
            endExternalOperation = { reinstalledPackage ->
                singleUpdates.finishExternal(reinstalledPackage)
                update {
                    // Each slot is cleared only if it still names the reinstalled package. A slot
                    // taken by another package is kept.
                    it.copy(
                        externalInstallingPackage = it.externalInstallingPackage
                            .takeUnless { package_ -> package_ == reinstalledPackage },
                        installingPackage = it.installingPackage
                            .takeUnless { package_ -> package_ == reinstalledPackage }
                    )
                }
            },
            onStatusChanged = { status ->
                update {
                    // Null when there is no status, so takeUnless below leaves installingPackage
                    // unchanged in that case.
                    val reinstallingPackage = status?.checkpoint?.request?.packageName
                    it.copy(
                        moduleReinstall = status,
                        // A busy root install/uninstall owns the installing slot; otherwise release it.
                        installingPackage = if (
                            listOf(
                                ModuleReinstallPhase.ROOT_INSTALLING,
                                ModuleReinstallPhase.ROOT_UNINSTALLING
                            ).contains(status?.checkpoint?.phase) && status?.busy == true
                        ) {
                            reinstallingPackage
                        } else {
                            it.installingPackage.takeUnless { package_ ->
                                package_ == reinstallingPackage
                            }
                        }
                    )
                }
            },
            onPackageReconciled = { packageName ->
                reconcileInstalledPackage(packageName)
                update {
                    // After the package is reconciled, its earlier failures, prepared APK and
                    // download error no longer apply.
                    it.copy(
                        rootInstallFailures = it.rootInstallFailures - packageName,
                        preparedApks = it.preparedApks - packageName,
                        downloadErrors = it.downloadErrors - packageName
                    )
                }
            }
        )
    }

    @Volatile private var bulkPlanLogOperation: OperationContextToken? = null
    @Volatile private var appliedListRevision = 0L
    @Volatile private var displayScopeAssignments: List<ScopeAssignment>? = null
    @Volatile private var deferredListRestore = false
    private var restoredSelfCheckpoint: Pair<SelfUpdateCheckpoint, VersionIdentity>? = null
    private var snapshot = ScopeViewSnapshot(
        ignoredPackages = ignoredUpdatesStore.load(),
        rootAccessState = if (readPreferences.getBoolean("root_scan_granted", false)) {
            RootAccessState.GRANTED
        } else RootAccessState.UNKNOWN
    )
    private var observerUpdatePosted = false
    private var observerOperation: OperationContextToken? = null
    private var observerQueuedAtNs = 0L
    private var observerCoalesced = 0

    /**
     * The posted flag and counters are reset under the lock before delivery. An update made during
     * dispatch then posts a new run instead of being dropped.
     */
    private val dispatchObservers = Runnable {
        val delivery = synchronized(lock) {
            observerUpdatePosted = false
            ObserverDelivery(snapshot, observerOperation, observerQueuedAtNs, observerCoalesced).also {
                observerCoalesced = 0
                observerOperation = null
            }
        }
        AppLog.withOperation(delivery.operation, "observer_dispatch") {
            WorkPerformance.measure(WorkStage.OBSERVER_DISPATCH, delivery.queuedAtNs) {
                // A count above 1 means intermediate snapshots were skipped and observers see only
                // the latest one.
                if (delivery.changes > 1 && AppLog.isDebugEnabledForInline()) {
                    AppLog.emitDebugForInline("state_updates_coalesced", "changes=${delivery.changes}")
                }
                // Observers are called outside the lock, so they may call back into this class
                // without deadlocking.
                observers.forEach { it.onStateChanged(delivery.snapshot) }
            }
        }
    }

    /**
     * The listener is registered before the first list restore, so a revision written between the
     * two still triggers a reload.
     */
    init {
        listStore.registerListener(listCacheListener)
        moduleReinstaller.restore()
        restoreCachedLists()
        refreshSelfUpdateReport()
    }

    private companion object {
        const val READ_PREFERENCES = "scope_read_status"
        const val KEY_READ_SUCCESSFULLY = "scope_read_succeeded_once"
        const val KEY_CATALOG_READ_SUCCESSFULLY = "catalog_read_succeeded_once"
    }

}
