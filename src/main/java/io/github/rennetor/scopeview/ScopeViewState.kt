/*
 * Holds the app's whole screen state as one immutable ScopeViewSnapshot and runs the background
 * jobs that change it: root scope reads, module scans, catalog refreshes, custom release lookups,
 * single and bulk APK updates, self-update checkpoints and APK cache work. Jobs run on several
 * executors and publish results only through update(), which swaps the snapshot under lock and
 * posts one coalesced dispatch to main-thread observers. updateOperationLock, the
 * SingleUpdateCoordinator and the bulk flag keep scans, updates, reinstalls and installer handoffs
 * from overlapping. Lists are persisted after changes and restored when the stored revision grows.
 */
package io.github.rennetor.scopeview

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import io.github.rennetor.scopeview.data.ActiveApkFiles
import io.github.rennetor.scopeview.data.ApkCacheCleanResult
import io.github.rennetor.scopeview.data.ApkCacheCleaner
import io.github.rennetor.scopeview.data.ApkCacheUsage
import io.github.rennetor.scopeview.data.ApkValidationException
import io.github.rennetor.scopeview.data.AutomaticApkCleanup
import io.github.rennetor.scopeview.data.BackgroundUpdateResult
import io.github.rennetor.scopeview.data.BackgroundUpdateStore
import io.github.rennetor.scopeview.data.CachedApkIdentity
import io.github.rennetor.scopeview.data.CachedModuleLists
import io.github.rennetor.scopeview.data.DiscoveryParser
import io.github.rennetor.scopeview.data.DiscoveryStore
import io.github.rennetor.scopeview.data.IgnoredUpdatesStore
import io.github.rennetor.scopeview.data.InstalledModuleScanner
import io.github.rennetor.scopeview.data.ListSnapshotStore
import io.github.rennetor.scopeview.data.ModuleReinstallCandidate
import io.github.rennetor.scopeview.data.ModuleReinstallManager
import io.github.rennetor.scopeview.data.ModuleReinstallStore
import io.github.rennetor.scopeview.data.ModuleSourceStore
import io.github.rennetor.scopeview.data.ModuleUpdateReminder
import io.github.rennetor.scopeview.data.ModuleUpdateRepository
import io.github.rennetor.scopeview.data.OfficialCatalogRefresh
import io.github.rennetor.scopeview.data.OfficialCatalogRefreshResult
import io.github.rennetor.scopeview.data.OfficialCatalogSnapshot
import io.github.rennetor.scopeview.data.OfficialDetailsRefreshResult
import io.github.rennetor.scopeview.data.RepositorySourceStore
import io.github.rennetor.scopeview.data.RootAccessProbe
import io.github.rennetor.scopeview.data.RootApkInstallResult
import io.github.rennetor.scopeview.data.RootApkInstaller
import io.github.rennetor.scopeview.data.RootBootRestore
import io.github.rennetor.scopeview.data.RootInstalledModuleRepository
import io.github.rennetor.scopeview.data.RootModuleCatalogRepository
import io.github.rennetor.scopeview.data.RootModuleCatalogResult
import io.github.rennetor.scopeview.data.RootModuleScanResult
import io.github.rennetor.scopeview.data.RootScopeRepository
import io.github.rennetor.scopeview.data.RootScopeResult
import io.github.rennetor.scopeview.data.RootShortcutNotification
import io.github.rennetor.scopeview.data.ScopeHistoryStore
import io.github.rennetor.scopeview.data.SelfUpdateStore
import io.github.rennetor.scopeview.data.StoredModuleLists
import io.github.rennetor.scopeview.data.VerifiedApk
import io.github.rennetor.scopeview.data.VerifiedApkDownloader
import io.github.rennetor.scopeview.data.knownScopeAssignments
import io.github.rennetor.scopeview.data.merge
import io.github.rennetor.scopeview.domain.BulkAssetSelection
import io.github.rennetor.scopeview.domain.BulkUpdateItemProgress
import io.github.rennetor.scopeview.domain.BulkUpdateItemStatus
import io.github.rennetor.scopeview.domain.BulkUpdateMode
import io.github.rennetor.scopeview.domain.BulkUpdateOutcome
import io.github.rennetor.scopeview.domain.BulkUpdateOutcomeKind
import io.github.rennetor.scopeview.domain.BulkUpdatePlan
import io.github.rennetor.scopeview.domain.BulkUpdatePlanner
import io.github.rennetor.scopeview.domain.BulkUpdateProgress
import io.github.rennetor.scopeview.domain.BulkUpdateQueue
import io.github.rennetor.scopeview.domain.BulkUpdateSummary
import io.github.rennetor.scopeview.domain.DiscoveryModule
import io.github.rennetor.scopeview.domain.DiscoveryRelease
import io.github.rennetor.scopeview.domain.ForegroundRefreshCooldown
import io.github.rennetor.scopeview.domain.GitHubRepository
import io.github.rennetor.scopeview.domain.InstallFailureProblem
import io.github.rennetor.scopeview.domain.InstalledModule
import io.github.rennetor.scopeview.domain.ModuleAsset
import io.github.rennetor.scopeview.domain.ModuleReinstallPhase
import io.github.rennetor.scopeview.domain.ModuleUpdate
import io.github.rennetor.scopeview.domain.ModuleUpdateSelection
import io.github.rennetor.scopeview.domain.OfficialAssetRecovery
import io.github.rennetor.scopeview.domain.OfficialModuleCatalog
import io.github.rennetor.scopeview.domain.ReleaseChannel
import io.github.rennetor.scopeview.domain.ReleaseVersionPolicy
import io.github.rennetor.scopeview.domain.ScopeAssignment
import io.github.rennetor.scopeview.domain.ScopeIndex
import io.github.rennetor.scopeview.domain.ScopeSelectionHistory
import io.github.rennetor.scopeview.domain.ScopedApp
import io.github.rennetor.scopeview.domain.SelfUpdateCheckpoint
import io.github.rennetor.scopeview.domain.SingleUpdateCoordinator
import io.github.rennetor.scopeview.domain.StartupDestination
import io.github.rennetor.scopeview.domain.StartupPolicy
import io.github.rennetor.scopeview.domain.UpdateState
import io.github.rennetor.scopeview.domain.VersionIdentity
import io.github.rennetor.scopeview.domain.matchesCustomSource
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.nio.file.Files
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONException

/**
 * Only the application context is kept from the given Context, so the instance does not hold on to
 * an Activity. Every public entry point may be called from the main thread; blocking work is
 * always handed to one of the executors declared below.
 */
internal class ScopeViewState(context: Context) {

    /**
     * Called on the main thread by dispatchObservers with the newest snapshot; observe() also
     * calls it once directly on the registering thread with the current snapshot.
     */
    fun interface Observer { fun onStateChanged(snapshot: ScopeViewSnapshot) }

    private val appContext: Context = context.applicationContext
    private val rootRepository = RootScopeRepository(appContext)
    private val rootModuleCatalogRepository = RootModuleCatalogRepository()
    private val rootApkInstaller = RootApkInstaller(appContext)
    private val moduleScanner = InstalledModuleScanner(appContext)
    private val rootModuleScanner = RootInstalledModuleRepository(appContext)
    val discovery = DiscoveryState(appContext)
    /**
     * Flipped once by refreshScopesOnLaunch, so the launch-time permission request and startup
     * decision run at most once per instance however often the launch hook is called.
     */
    private val rootLaunchChecked = AtomicBoolean(false)
    /**
     * Lets consumeMissingSuGuide return true only once per instance, even if suMissing stays true
     * across many snapshots.
     */
    private val missingSuGuideConsumed = AtomicBoolean(false)
    /**
     * Set by requestRootAccess and taken with getAndSet(false) in scanInstalledModules, which then
     * runs the root scan path. If it is still set when a scan finishes, that scan's finally block
     * starts another scan so the request is served.
     */
    private val pendingRootRequest = AtomicBoolean(false)
    private val sourceStore = ModuleSourceStore(appContext)
    /**
     * Private preferences holding three flags: scopes read once, catalog read once, and whether
     * root scanning was granted; the last one decides the initial rootAccess below.
     */
    private val readPreferences = appContext.getSharedPreferences(READ_PREFERENCES, Context.MODE_PRIVATE)
    private val selfUpdateStore = SelfUpdateStore(appContext)
    private val scopeHistoryStore = ScopeHistoryStore(appContext)
    private val ignoredUpdatesStore = IgnoredUpdatesStore(appContext)
    private val repositorySource = RepositorySourceStore(appContext)
    /**
     * Points the repository at the stored base URL before any catalog read;
     * refreshModuleCatalogInOperation sets it again after every read, using the root catalog's URL
     * when that read succeeds.
     */
    private val updateRepository = ModuleUpdateRepository().apply {
        setOfficialSource(repositorySource.baseUrl)
    }
    private val listStore = ListSnapshotStore(appContext)
    /**
     * Ensures at most one list-cache restore is queued on the background executor; further calls
     * while one is queued return at once.
     */
    private val listCacheReadQueued = AtomicBoolean(false)
    /**
     * Identity key only: update() registers the current prepared and pending APK files in
     * ActiveApkFiles under this object and close() removes them.
     */
    private val cacheFilesOwner = Any()
    /**
     * Tracks packages held by single updates and external installs and whether a self replacement
     * started; its state feeds singleUpdateInFlight and the busy checks everywhere.
     */
    private val singleUpdates = SingleUpdateCoordinator(appContext.packageName)
    /**
     * One downloader per package with a running single or discovery update, so close() can cancel
     * each in-flight download.
     */
    private val downloaders = ConcurrentHashMap<String, VerifiedApkDownloader>()
    /**
     * Up to three single-module downloads run at once; the factory wraps each runnable so the
     * worker thread lowers its own priority to background before running it.
     */
    private val downloadExecutor = Executors.newFixedThreadPool(3) {
        Thread({
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND)
            it.run()
        }, "scopeview-module-download")
    }
    // Reload cached lists whenever another writer bumps the stored revision.
    private val listCacheListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == ListSnapshotStore.REVISION_KEY && !closed) restoreCachedLists()
    }
    /**
     * Shared downloader used by performUpdate when no per-job downloader is given; close() cancels
     * it together with the per-package ones.
     */
    private val apkDownloader = VerifiedApkDownloader(appContext)
    /**
     * Single thread, so root reads, module scans, catalog refreshes, list restores, launch checks
     * and install reconciles run strictly one after another in submit order.
     */
    private val background = Executors.newSingleThreadExecutor()
    /**
     * Single thread for bulk batches, custom release lookups, release notes and reinstall work; a
     * running batch therefore delays lookups and notes queued behind it.
     */
    private val batchExecutor = Executors.newSingleThreadExecutor()
    /**
     * Single background-priority thread for manual cache scans and cleans and for automatic
     * cleanup, keeping file deletion off the other executors.
     */
    private val cacheExecutor = Executors.newSingleThreadExecutor {
        Thread({
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND)
            it.run()
        }, "scopeview-apk-cache")
    }
    /**
     * At most one manual cache scan or clean at a time; the reinstall reserve callback and
     * startModuleReinstalls also refuse to start while it is set.
     */
    private val cacheOperationInFlight = AtomicBoolean(false)
    private val mainHandler = Handler(Looper.getMainLooper())
    private val observers = CopyOnWriteArraySet<Observer>()
    /**
     * Guards snapshot, the observer dispatch counters and pendingSystemInstallPackages; current()
     * and update() both take it.
     */
    private val lock = Any()
    /**
     * Serializes the decisions that start or refuse scans, single updates, bulk batches,
     * reinstalls, ignores and handoffs, so a busy check and the matching reservation happen as one
     * step.
     */
    private val updateOperationLock = Any()
    private val bulkUpdateQueue = BulkUpdateQueue()
    /**
     * Read by the bulk queue through bulkCancelRequested::get; set by cancelBulkUpdate and by
     * close(), and cleared when a batch starts and ends.
     */
    private val bulkCancelRequested = AtomicBoolean(false)
    /**
     * Written only under updateOperationLock; volatile so checks outside that lock, such as in
     * refreshOnResume or restoreCachedLists, see the newest value.
     */
    @Volatile private var bulkUpdateInFlight = false
    /**
     * Deduplicates root scope reads: startRootRead sets it and runRootRead's finally clears it.
     */
    private val rootReadInFlight = AtomicBoolean(false)
    /**
     * Deduplicates catalog refreshes: refreshModuleCatalog sets it and the refresh's finally
     * clears it; buildCachedSnapshot also reads it to show READING.
     */
    private val moduleCatalogReadInFlight = AtomicBoolean(false)
    /**
     * Every scan, root read and catalog read brackets itself with beginOperation and
     * finishOperation; refreshOnResume asks tryBeginAutomatic whether an automatic refresh may
     * start.
     */
    private val foregroundRefreshCooldown = ForegroundRefreshCooldown()
    /**
     * APKs handed to the system installer, keyed by package and guarded by lock. update() and the
     * cache cleaner keep their files, and reconcileSystemInstallsOnResume checks them when the app
     * returns.
     */
    private val pendingSystemInstallPackages = mutableMapOf<String, VerifiedApk>()
    /**
     * Keeps at most one resume reconcile of system installs queued at a time.
     */
    private val systemInstallReconcileInFlight = AtomicBoolean(false)
    /**
     * Set first in close(); background jobs check it to stop early and update() stops registering
     * APK files once it is true.
     */
    @Volatile private var closed = false
    /** Whether any single-module update holds a package in the coordinator. */
    private val singleUpdateInFlight: Boolean get() = singleUpdates.hasActive
    /**
     * Lazy, but init calls restore() on it, so it is built during construction. Its callbacks run
     * reinstall work on batchExecutor and mirror each reinstall into the snapshot's installing
     * fields.
     */
    internal val moduleReinstaller by lazy {
        ModuleReinstallManager(
            context = appContext,
            execute = { work ->
                submitWork(batchExecutor, WorkStage.INSTALL_RECONCILE) { work() }
            },
            reserve = { packageName ->
                synchronized(updateOperationLock) {
                // A reinstall may reserve a package only while nothing else owns it: not closed,
                // no batch, no cache operation, and the coordinator accepts the external
                // reservation.
                if (closed || bulkUpdateInFlight || cacheOperationInFlight.get() ||
                    !singleUpdates.reserveExternal(packageName)
                ) {
                    false
                } else {
                    update { it.copy(externalInstallingPackage = packageName) }
                    true
                }
            }
            },
            release = { reinstalledPackage ->
                singleUpdates.finishExternal(reinstalledPackage)
                update {
                    // Each slot is cleared only when it still names the reinstalled package, so a
                    // slot another package took meanwhile is left alone.
                    it.copy(
                        externalInstallingPackage = it.externalInstallingPackage
                            .takeUnless { active -> active == reinstalledPackage },
                        installingPackage = it.installingPackage
                            .takeUnless { active -> active == reinstalledPackage }
                    )
                }
            },
            onChange = { status ->
                update {
                    // The package of the reinstall checkpoint, or null when no reinstall is
                    // tracked; used to claim or release the installing slot.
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
                            // Example: phase ROOT_INSTALLING with busy true for package a sets
                            // installingPackage to a; once the phase moves on or busy turns false,
                            // the else branch clears a.
                            reinstallingPackage
                        } else {
                            it.installingPackage.takeUnless { active ->
                                active == reinstallingPackage
                            }
                        }
                    )
                }
            },
            onInstalled = { packageName ->
                reconcileInstalledPackage(packageName)
                update {
                    // After a successful reinstall the package's old root failure, prepared APK
                    // and download error no longer apply and are dropped.
                    it.copy(
                        rootInstallFailures = it.rootInstallFailures - packageName,
                        preparedApks = it.preparedApks - packageName,
                        downloadErrors = it.downloadErrors - packageName
                    )
                }
            }
        )
    }

    /**
     * The log operation captured when the last bulk plan was made, so selecting, skipping, running
     * and cancelling that plan log under it; a single download resets it to null.
     */
    @Volatile private var bulkPlanLogOperation: OperationContextToken? = null
    /**
     * Highest store revision already applied; restores skip any stored lists whose revision is not
     * above it.
     */
    @Volatile private var appliedListRevision = 0L
    /**
     * Merged scope list that also keeps remembered unselected rows; null until a root read or a
     * cache restore sets it, after which it takes precedence over snapshot.assignments.
     */
    @Volatile private var displayScopeAssignments: List<ScopeAssignment>? = null
    /**
     * Set when a restore arrives while an update runs; the end of each single or bulk update
     * checks it and restores then.
     */
    @Volatile private var deferredListRestore = false
    /**
     * The checkpoint and installed version last reconciled, so refreshSelfUpdateReport skips
     * repeated work for the same pair.
     */
    private var restoredSelfCheckpoint: Pair<SelfUpdateCheckpoint, VersionIdentity>? = null
    /**
     * The first snapshot already carries the ignored packages and starts as GRANTED when an
     * earlier run stored the root flag, so the UI can show granted state before any read.
     */
    private var snapshot = ScopeViewSnapshot(
        ignoredUpdatePackages = ignoredUpdatesStore.load(),
        rootAccess = if (readPreferences.getBoolean(KEY_ROOT_SCAN_GRANTED, false)) {
            RootAccessState.GRANTED
        } else RootAccessState.UNKNOWN
    )
    /**
     * True while a dispatchObservers post is waiting on the main thread; set and cleared under
     * lock.
     */
    private var observerUpdatePosted = false
    private var observerOperation: OperationContextToken? = null
    private var observerQueuedAtNs = 0L
    private var observerCoalesced = 0

    /**
     * Runs on the main thread. It copies the snapshot and resets the counters under lock, then
     * calls observers outside the lock so callbacks that call current() or update() do not run
     * while it is held.
     */
    private val dispatchObservers = Runnable {
        val delivery = synchronized(lock) {
            observerUpdatePosted = false
            // Once closed, the pending counters are reset and no observer is called.
            if (closed) {
                observerCoalesced = 0
                observerOperation = null
                return@Runnable
            }
            // Example: three update() calls before this runs give changes=3 and a single delivery
            // carrying the third snapshot and the last captured operation.
            ObserverDelivery(snapshot, observerOperation, observerQueuedAtNs, observerCoalesced).also {
                observerCoalesced = 0
                observerOperation = null
            }
        }
        AppLog.withOperation(delivery.operation, "observer_dispatch") {
            WorkPerformance.measure(WorkStage.OBSERVER_DISPATCH, delivery.queuedAtNs) {
                if (delivery.changes > 1 && AppLog.isDebugEnabled()) {
                    AppLog.d("state_updates_coalesced", "changes=${delivery.changes}")
                }
                observers.forEach { it.onStateChanged(delivery.snapshot) }
            }
        }
    }

    /**
     * Order matters here: the listener is registered before the first restore so a revision bump
     * during construction also triggers one, and the reinstall status is restored before cached
     * lists and the self-update report are read.
     */
    init {
        listStore.registerListener(listCacheListener)
        moduleReinstaller.restore()
        restoreCachedLists()
        refreshSelfUpdateReport()
    }

    /**
     * Synchronized on this instance, not on lock. Skipped while any update or self replacement
     * runs. It reads the saved checkpoint, compares it with the installed version, publishes the
     * report and, when the update is unconfirmed, may re-offer the cached APK.
     */
    @Synchronized fun refreshSelfUpdateReport() {
        if (singleUpdateInFlight || bulkUpdateInFlight || singleUpdates.selfReplacementStarted) return
        val loaded = runCatching { selfUpdateStore.read() }
        loaded.exceptionOrNull()?.let { AppLog.e("self_update_recovery_failed", "stage=read", it) }
        val checkpoint = loaded.getOrNull() ?: return
        val actual = currentInstalledVersion(appContext.packageName) ?: return
        // Same checkpoint and same installed version as last time means the report is already in
        // the snapshot.
        if (restoredSelfCheckpoint == (checkpoint to actual)) return
        val report = checkpoint.reconcile(appContext.packageName, actual)
        // An APK is retained only when the update is unconfirmed and its target is still newer
        // than the installed app. Example: installed code 40, target 42, not confirmed, so the
        // cached file for 42 is looked up; installed 42 gives null.
        val retained = when {
            report.confirmed -> null
            !ReleaseVersionPolicy.isNewer(actual, checkpoint.target) -> null
            else -> runCatching { restoredSelfApk(checkpoint.target) }
                .onFailure { error -> AppLog.e("self_update_recovery_failed", "stage=retained_apk", error) }
                .getOrNull()
        }
        // A report without batch progress keeps the batch progress and summary already shown; the
        // self package's prepared APK is replaced or removed to match retained.
        update { current ->
            current.copy(
                bulkProgress = report.bulkProgress ?: current.bulkProgress,
                bulkSummary = report.bulkProgress?.summary() ?: current.bulkSummary,
                preparedApks = if (retained == null) current.preparedApks - appContext.packageName
                else current.preparedApks + (appContext.packageName to retained),
                selfUpdateReport = report
            )
        }
        restoredSelfCheckpoint = checkpoint to actual
        AppLog.i(
            "self_update_reconciled",
            "confirmed=${report.confirmed} target_code=${report.target.versionCode} " +
                "actual_code=${actual.versionCode} batch_items=${report.bulkProgress?.totalCount ?: 0} " +
                "apk_retained=${retained != null}"
        )
    }

    /**
     * Looks for the cache file named after the package and target version code and accepts it only
     * when the archive parses, names this package and carries the target version; any mismatch
     * returns null.
     */
    private fun restoredSelfApk(target: VersionIdentity): VerifiedApk? {
        val file = File(appContext.filesDir, "update-cache/${appContext.packageName}_${target.versionCode}.apk")
        if (!file.isFile) return null
        val info = appContext.packageManager
            .getPackageArchiveInfo(file.path, PackageManager.PackageInfoFlags.of(0)) ?: return null
        if (info.packageName != appContext.packageName ||
            !ReleaseVersionPolicy.sameVersion(target, VersionIdentity(info.longVersionCode, info.versionName))
        ) return null
        return VerifiedApk(file, appContext.packageName, target.versionCode, target.versionName)
    }

    /**
     * The report leaves the snapshot only after the store is cleared; if clearing fails it stays
     * visible and the failure is logged.
     */
    @Synchronized fun dismissSelfUpdateReport() {
        runCatching { selfUpdateStore.clear() }
            .onFailure { AppLog.e("self_update_recovery_failed", "stage=acknowledge", it) }
            .onSuccess { update { current -> current.copy(selfUpdateReport = null) } }
    }

    /**
     * Called just before a root install; it returns at once for any package but this app. It
     * throws when the app's own version cannot be read or when the APK is not newer, and
     * performAssetInstall turns such a throw into SELF_UPDATE_CHECKPOINT_FAILED.
     */
    @Synchronized @Throws(IOException::class, JSONException::class)
    fun recordSelfInstall(apk: VerifiedApk) {
        if (apk.packageName != appContext.packageName) return
        val previous = currentInstalledVersion(apk.packageName)
            ?: error("Self package unavailable")
        require(ReleaseVersionPolicy.isNewer(
            previous,
            VersionIdentity(apk.versionCode, apk.versionName)
        ))
        // The batch progress is saved only when it includes this app as RUNNING or FAILED, so the
        // batch state can be restored by refreshSelfUpdateReport if the app is replaced mid-batch.
        val currentBatch = current().bulkProgress?.takeIf { progress ->
            progress.items.any { item ->
                item.packageName == apk.packageName &&
                    item.status in setOf(BulkUpdateItemStatus.RUNNING, BulkUpdateItemStatus.FAILED)
            }
        }
        selfUpdateStore.save(
            SelfUpdateCheckpoint(
                target = VersionIdentity(apk.versionCode, apk.versionName),
                previous = previous,
                bulkProgress = currentBatch
            )
        )
        // Cleared so the next refreshSelfUpdateReport reconciles the new checkpoint instead of
        // skipping it as already seen.
        restoredSelfCheckpoint = null
        update { current ->
            current.copy(
                selfUpdateReport = null
            )
        }
        AppLog.i(
            "self_update_checkpoint_saved",
            "target_code=${apk.versionCode} batch_items=${currentBatch?.totalCount ?: 0}"
        )
    }

    /**
     * The new observer gets the current snapshot immediately on the calling thread, then later
     * snapshots through dispatchObservers on the main thread.
     */
    fun observe(observer: Observer) {
        observers += observer
        observer.onStateChanged(current())
    }

    fun removeObserver(observer: Observer) {
        observers.remove(observer)
    }

    fun current(): ScopeViewSnapshot = synchronized(lock) { snapshot }

    /**
     * Returns true only for the first call made while su is missing; calls while suMissing is
     * false do not use up the one-time flag.
     */
    fun consumeMissingSuGuide(): Boolean = synchronized(lock) {
        snapshot.suMissing && missingSuGuideConsumed.compareAndSet(false, true)
    }

    /**
     * Manual read: the module scan and the root read are both queued on the single background
     * thread, so the scan runs first.
     */
    fun readScopes() {
        scanModules()
        startRootRead(manual = true, trigger = "manual")
    }

    /**
     * Rescans modules, reads scopes when root is granted or when a manual
     * refresh follows an earlier successful read, then refreshes the module
     * catalog.
     */
    fun refreshAll(trigger: String = "manual_refresh_all") {
        AppLog.i("refresh_all", "action=start trigger=$trigger")
        // Only the default trigger counts as user-initiated; any other trigger runs an automatic,
        // silent read.
        val forcePrompt = trigger == "manual_refresh_all"
        // Example: root state UNKNOWN but a manual refresh and an earlier successful read gives
        // true, so the read retries root; an automatic trigger with UNKNOWN only rescans modules.
        val shouldReadCachedScopes =
            current().rootAccess == RootAccessState.GRANTED ||
                (forcePrompt && hasSuccessfullyReadScopesBefore())
        if (shouldReadCachedScopes) {
            scanModules()
            startRootRead(manual = forcePrompt, trigger = trigger)
        } else {
            scanModules()
        }
        refreshModuleCatalog(trigger = trigger)
    }

    /**
     * Reads the persisted flag set after the first successful root scope read; it survives
     * restarts.
     */
    fun hasSuccessfullyReadScopesBefore(): Boolean {
        return readPreferences.getBoolean(KEY_READ_SUCCESSFULLY, false)
    }

    /**
     * Reads the persisted flag set after a catalog refresh whose root catalog read succeeded.
     */
    fun hasSuccessfullyReadCatalogBefore(): Boolean {
        return readPreferences.getBoolean(KEY_CATALOG_READ_SUCCESSFULLY, false)
    }

    /**
     * Re-reads scopes without refreshing the module catalog, provided root
     * access is already granted.
     */
    fun refreshScopesOnForeground() {
        // Unlike refreshOnResume, this path ignores the cooldown and update state and only rereads
        // scopes.
        if (closed || background.isShutdown) return
        if (current().rootAccess != RootAccessState.GRANTED) {
            AppLog.i("root_auto_refresh_skipped", "reason=not_authorized trigger=activity_foreground")
            return
        }
        startRootRead(manual = false, trigger = "activity_foreground", refreshCatalog = false)
    }

    /**
     * Rescans modules and refreshes previously read scopes, unless an update
     * is running or the automatic refresh cooldown has not elapsed.
     */
    fun refreshOnResume(trigger: String) {
        // Refreshing while an install runs could scan a package mid-replacement, so resume
        // refreshes wait until updates are idle.
        if (singleUpdateInFlight || bulkUpdateInFlight || singleUpdates.selfReplacementStarted) {
            AppLog.i("foreground_refresh_skipped", "reason=update_busy trigger=$trigger")
            return
        }
        if (!foregroundRefreshCooldown.tryBeginAutomatic(SystemClock.elapsedRealtime())) {
            AppLog.i(
                "foreground_refresh_skipped",
                "reason=cooldown_or_running trigger=$trigger cooldown_minutes=10"
            )
            return
        }
        // The try/finally pairs finishOperation with the successful tryBeginAutomatic even if
        // starting the scan or read throws; scans and reads started here bracket themselves
        // separately.
        try {
            AppLog.i("foreground_refresh_trigger", "trigger=$trigger")
            scanModules()
            refreshScopesIfPreviouslyRead(trigger)
        } finally {
            foregroundRefreshCooldown.finishOperation(SystemClock.elapsedRealtime())
        }
    }

    /**
     * Runs under its own log operation. Automatic refreshes never start a root prompt: a pending
     * or failed root state is skipped, and a device that never read scopes gets at most a catalog
     * refresh.
     */
    private fun refreshScopesIfPreviouslyRead(trigger: String) {
        AppLog.withOperation("scope_resume_refresh") {
        if (
            current().rootAccess == RootAccessState.REQUESTING ||
            current().rootAccess == RootAccessState.FAILED
        ) {
            // A pending or denied root request is not retried automatically.
            AppLog.i(
                "root_auto_refresh_skipped",
                "reason=authorization_pending_or_denied trigger=$trigger"
            )
            return@withOperation
        }
        // No scopes ever read: a catalog refresh runs only if the catalog was read once before;
        // otherwise nothing starts until a first manual read.
        if (!hasSuccessfullyReadScopesBefore()) {
            if (hasSuccessfullyReadCatalogBefore()) {
                refreshModuleCatalog(trigger = "${trigger}_catalog")
            } else if (AppLog.isDebugEnabled()) {
                AppLog.d(
                    "root_auto_refresh_skipped",
                    "reason=first_read_required trigger=$trigger"
                )
            }
            return@withOperation
        }

        AppLog.i("root_auto_refresh_trigger", "trigger=$trigger")
        startRootRead(manual = false, trigger = trigger)
        }
    }

    /**
     * Marks the read as in flight, shows loading and queues runRootRead. Reads that are not manual
     * are flagged as silent in the snapshot. A deduplicated call returns before beginOperation, so
     * every beginOperation here is matched by the finally in runRootRead.
     */
    private fun startRootRead(
        manual: Boolean,
        trigger: String,
        refreshCatalog: Boolean = true
    ) {
        AppLog.withOperation(if (manual) "root_scope_read" else "root_scope_refresh") {
        if (!rootReadInFlight.compareAndSet(false, true)) {
            if (AppLog.isDebugEnabled()) {
                AppLog.d("root_read_deduplicated", "trigger=$trigger")
            }
            return@withOperation
        }
        val startedRealtimeMillis = SystemClock.elapsedRealtime()
        foregroundRefreshCooldown.beginOperation()
        // The operation is captured on the calling thread so the worker logs under the same
        // operation with the "reader" path.
        val operationToken = AppLog.captureOperation()
        AppLog.i("root_read_start", "trigger=$trigger manual=$manual")
        update {
            it.copy(
                rootLoading = true,
                rootError = null,
                rootReadSilent = !manual
            )
        }
        submitWork(background, WorkStage.SCOPE_READ) {
            AppLog.withOperation(operationToken, path = "reader") {
                runRootRead(manual, trigger, refreshCatalog, startedRealtimeMillis)
            }
        }
        }
    }

    /** Background body of [startRootRead]: reads the scopes with root and publishes the result. */
    private fun runRootRead(
        manual: Boolean,
        trigger: String,
        refreshCatalog: Boolean,
        startedAt: Long,
    ) {
        // Always ends with rootLoading false and, in finally, releases the in-flight flag and the
        // cooldown operation, whatever the outcome.
        try {
            // Automatic reads do not retry once root authorization has failed.
            if (!manual && current().rootAccess == RootAccessState.FAILED) {
                update { it.copy(rootLoading = false) }
                AppLog.i(
                    "root_auto_refresh_skipped",
                    "reason=authorization_denied_before_execution trigger=$trigger",
                )
                return
            }
            // Runs the blocking root read on the background thread; the result is a Success or a
            // Failure.
            when (val result = rootRepository.readScopes()) {
                is RootScopeResult.Success -> {
                    val snapshot = current()
                    val modules = snapshot.modules
                    // The scan counts as complete only when it finished and did not fail;
                    // otherwise the merged history is shown but neither saved nor used to drop
                    // rows of modules missing from a partial list.
                    val apps =
                        buildApps(
                            rememberScopeAssignments(
                                result,
                                modules,
                                !snapshot.moduleScanFailed && !snapshot.moduleScanning,
                            ),
                            modules,
                        )
                    // commit() writes synchronously; a thrown error becomes false and is only
                    // logged, and the read still counts as successful in memory.
                    val persisted =
                        runCatching {
                            readPreferences.edit()
                                .putBoolean(KEY_READ_SUCCESSFULLY, true)
                                .putBoolean(KEY_ROOT_SCAN_GRANTED, true)
                                .commit()
                        }
                            .getOrDefault(false)
                    RootShortcutNotification.onRootGranted(appContext)
                    AppLog.i(
                        "root_read_flag",
                        if (persisted) "status=persisted_success_once=true" else "status=persist_failed",
                    )
                    update {
                        it.copy(
                            rootAccess = RootAccessState.GRANTED,
                            suMissing = false,
                            assignments = result.assignments,
                            scopeModuleStates = result.moduleStates,
                            scopeReadAtMillis = System.currentTimeMillis(),
                            apps = apps,
                            rootLoading = false,
                            rootError = null,
                            rootConnected = true,
                        )
                    }
                    // Saved after the snapshot is published so the stored lists contain the new
                    // scopes.
                    persistLists()
                    // Foreground reads pass false here, so they refresh scopes only; other
                    // successful reads chain a catalog refresh.
                    if (refreshCatalog) {
                        refreshModuleCatalog("root_scope_read")
                    }
                    AppLog.i(
                        "root_read_end",
                        "status=success assignments=${result.assignments.size} " +
                            "elapsed_ms=${SystemClock.elapsedRealtime() - startedAt}",
                    )
                }
                is RootScopeResult.Failure -> {
                    val elapsed = SystemClock.elapsedRealtime() - startedAt
                    AppLog.w("root_read_end", "status=failure reason=${result.reason} elapsed_ms=$elapsed")
                    // Only a denial or a missing root drops the stored grant and marks access
                    // FAILED; other failure reasons keep the current access state and just show
                    // the error.
                    val rootLost =
                        result.reason in
                            setOf(RootScopeResult.Reason.ROOT_DENIED, RootScopeResult.Reason.ROOT_UNAVAILABLE)
                    if (rootLost) {
                        readPreferences.edit().putBoolean(KEY_ROOT_SCAN_GRANTED, false).apply()
                    }
                    update {
                        it.copy(
                            rootAccess = if (rootLost) RootAccessState.FAILED else it.rootAccess,
                            suMissing = result.suMissing,
                            rootLoading = false,
                            rootError = result.reason,
                        )
                    }
                }
            }
        } catch (error: Exception) {
            // An unexpected exception is shown as READ_FAILED and clears suMissing, so a stale
            // su-missing guide is not offered for it.
            AppLog.e(
                "root_read_end",
                "status=failure reason=${error.javaClass.simpleName} " +
                    "elapsed_ms=${SystemClock.elapsedRealtime() - startedAt}",
                error,
            )
            update {
                it.copy(
                    suMissing = false,
                    rootLoading = false,
                    rootError = RootScopeResult.Reason.READ_FAILED,
                )
            }
        } finally {
            foregroundRefreshCooldown.finishOperation(SystemClock.elapsedRealtime())
            rootReadInFlight.set(false)
        }
    }

    /**
     * The whole check runs on the background thread. It records a startup decision, requests root
     * once if it was never granted, and then either starts a full refresh or, when refreshes are
     * off, only a quiet scope read.
     */
    fun refreshScopesOnLaunch(
        openedFromUpdateNotification: Boolean = false,
    ) {
        if (closed || background.isShutdown || !rootLaunchChecked.compareAndSet(false, true)) {
            return
        }
        submitWork(background, WorkStage.SCOPE_READ) {
            if (closed) return@submitWork
            val snapshot = current()
            // If either maintenance store cannot be read, the default true treats maintenance as
            // active, which keeps the startup refresh from running.
            val maintenanceActive =
                runCatching {
                    ModuleReinstallStore(appContext).read() != null || selfUpdateStore.read() != null
                }
                    .getOrDefault(true)
            // Any in-progress install, reinstall or self update means installed versions may be
            // about to change.
            val installObservationActive =
                maintenanceActive || singleUpdateInFlight || bulkUpdateInFlight ||
                    singleUpdates.selfReplacementStarted ||
                    snapshot.externalInstallingPackage != null
            // Example: cached updates exist and the app was opened from the update notification;
            // the policy's destination and refresh flag come back in decision and are logged
            // below.
            val decision =
                StartupPolicy.decide(
                    hasUpdates = snapshot.availableUpdatePackages().isNotEmpty(),
                    automaticEnabled = BackgroundUpdateStore(appContext).enabled,
                    updatePending = installObservationActive,
                    openedFromUpdateNotification = openedFromUpdateNotification,
                )
            update {
                it.copy(startupDecision = decision)
            }
            AppLog.i(
                "startup_decision",
                "destination=${decision.destination} refresh=${decision.refresh} " +
                    "cached_updates=${snapshot.availableUpdatePackages().size} " +
                    "update_pending=$installObservationActive " +
                    "notification=$openedFromUpdateNotification",
            )
            // The permission-only request blocks this background thread until answered; its result
            // is stored as the root flag and shown as GRANTED or FAILED.
            if (!readPreferences.getBoolean(KEY_ROOT_SCAN_GRANTED, false)) {
                update { it.copy(rootAccess = RootAccessState.REQUESTING) }
                val request = RootAccessProbe.requestResult()
                val granted = request.granted
                // The instance may have closed while the user answered; nothing is stored or
                // published then.
                if (closed) return@submitWork
                readPreferences.edit().putBoolean(KEY_ROOT_SCAN_GRANTED, granted).apply()
                if (granted) {
                    RootBootRestore.sync(appContext, rootGranted = true)
                }
                update {
                    it.copy(
                        rootAccess = if (granted) RootAccessState.GRANTED else RootAccessState.FAILED,
                        suMissing = request.suMissing,
                    )
                }
                AppLog.i(
                    "root_access_request",
                    "trigger=launch permission_only=true granted=$granted " +
                        "su_missing=${request.suMissing}",
                )
            } else {
                AppLog.i("root_access_launch", "action=skip reason=already_granted")
            }
            // No startup refresh: with root granted and nothing installing, cached scopes are
            // still reread silently, without a catalog refresh.
            if (!decision.refresh) {
                AppLog.i(
                    "cold_start_refresh_skipped",
                    "reason=${if (decision.destination == StartupDestination.UPDATES)
                        "updates_or_handoff_pending" else "automatic_disabled"}",
                )
                if (!installObservationActive &&
                    current().rootAccess == RootAccessState.GRANTED &&
                    !singleUpdateInFlight &&
                    !bulkUpdateInFlight &&
                    current().externalInstallingPackage == null
                ) {
                    startRootRead(
                        manual = false,
                        trigger = "cold_start_cached_scopes",
                        refreshCatalog = false,
                    )
                }
                return@submitWork
            }
            // Checked again because the setting may have changed while the permission request was
            // open.
            if (!BackgroundUpdateStore(appContext).enabled) {
                AppLog.i("cold_start_refresh_skipped", "reason=automatic_disabled_during_permission")
                return@submitWork
            }
            // Re-checked after the blocking request, since an update or external install may have
            // started meanwhile.
            val canStart =
                !closed &&
                    !singleUpdateInFlight &&
                    !bulkUpdateInFlight &&
                    !singleUpdates.selfReplacementStarted &&
                    current().externalInstallingPackage == null
            if (canStart) {
                refreshAll(trigger = "cold_start_no_updates")
            } else {
                AppLog.i("root_auto_refresh_skipped", "reason=update_busy trigger=cold_start")
            }
        }
    }

    /**
     * Returns without effect once the background executor is shut down.
     */
    fun requestRootAccess(trigger: String = "manual") {
        if (background.isShutdown) return
        AppLog.i("root_access_request", "trigger=$trigger")
        // The flag makes the scan take the root path; when a scan is already running the flag
        // stays set and that scan's finally starts another scan that takes it up.
        pendingRootRequest.set(true)
        val previousAccess = current().rootAccess
        update {
            it.copy(
                rootAccess = RootAccessState.REQUESTING,
            )
        }
        scanModules()
        // A scan refused as busy never takes up the request, so the shown state goes back.
        if (!current().moduleScanning && pendingRootRequest.get()) update { it.copy(rootAccess = previousAccess) }
    }

    /**
     * Wraps the scan in its own log operation so its start, rejection and end share one operation.
     */
    fun scanModules() {
        AppLog.withOperation("module_scan") { scanModulesInOperation() }
    }

    private fun scanModulesInOperation() {
        // The busy check and moduleScanning=true happen under updateOperationLock, the same lock
        // updates check moduleScanning under, so a scan and an update cannot both start.
        synchronized(updateOperationLock) {
            if (
                background.isShutdown ||
                current().moduleScanning ||
                singleUpdateInFlight ||
                bulkUpdateInFlight
            ) {
                AppLog.i(
                    "module_scan_rejected",
                    "reason=${
                        when {
                            background.isShutdown -> "closed"
                            current().moduleScanning -> "already_running"
                            else -> "update_busy"
                        }
                    }",
                )
                return
            }
            // Start time for the elapsed_ms of module_scan_end; finishOperation pairs with the
            // beginOperation below in the task's finally.
            val now = SystemClock.elapsedRealtime()
            foregroundRefreshCooldown.beginOperation()
            AppLog.i("module_scan_start")
            update { it.copy(moduleScanning = true, moduleScanFailed = false) }
            val operationToken = AppLog.captureOperation()
            submitWork(background, WorkStage.MODULE_SCAN) {
                AppLog.withOperation(operationToken, "scanner") { scanModulesInOperationTask(now) }
            }
        }
    }

    /**
     * The scan result is always applied, even when incomplete; an incomplete scan leaves
     * moduleScanning set in applyScannedModules and the next branch clears it with the failed
     * flag.
     */
    private fun scanModulesInOperationTask(startedAt: Long) {
        try {
            val scanResult = scanInstalledModules()
            applyScannedModules(scanResult.first, scanResult.second)
            if (!scanResult.second) {
                update { it.copy(moduleScanning = false, moduleScanFailed = true) }
            }
            AppLog.i("module_scan_end", "status=success module_count=${scanResult.first.size} complete=${scanResult.second} elapsed_ms=${SystemClock.elapsedRealtime() - startedAt}")
        } catch (error: Exception) {
            AppLog.e("module_scan_end", "status=failure reason=${error.javaClass.simpleName} elapsed_ms=${SystemClock.elapsedRealtime() - startedAt}", error)
            update { it.copy(moduleScanning = false, moduleScanFailed = true) }
        } finally {
            foregroundRefreshCooldown.finishOperation(SystemClock.elapsedRealtime())
            // A root request made while this scan ran is served by one more scan; a closed
            // executor ends the chain.
            if (pendingRootRequest.get() && !background.isShutdown) scanModulesInOperation()
        }
    }

    /**
     * Returns the module list and whether it is complete. The ordinary package scan is used when
     * no explicit request is pending and root is failed, or neither stored as granted nor
     * connected; otherwise the root scan runs with the ordinary scan as fallback.
     */
    private fun scanInstalledModules(): Pair<List<InstalledModule>, Boolean> {
        val explicitRootRequest = pendingRootRequest.getAndSet(false)
        if (!explicitRootRequest && (current().rootAccess == RootAccessState.FAILED || !readPreferences.getBoolean(KEY_ROOT_SCAN_GRANTED, false) && !current().rootConnected)) {
            val modules = moduleScanner.scan()
            if (current().rootAccess == RootAccessState.FAILED) {
                // With root failed the fresh ordinary result is merged over the known modules;
                // associateBy keeps the last value per key, so old A v1 plus scanned A v2 yields A
                // v2. The result counts as incomplete.
                return (current().modules + modules).associateBy { it.packageName }.values.toList() to false
            }
            return modules to true
        }
        var ordinaryFallbackFailed = false
        // A failing ordinary scan yields an empty list instead of an error, and the flag is only
        // reported in the scan log.
        fun ordinaryFallback(): List<InstalledModule> = try {
            moduleScanner.scan()
        } catch (error: Exception) {
            ordinaryFallbackFailed = true
            emptyList()
        }
        // Shown while the root scan runs; both result branches below set a final access state.
        update { it.copy(rootAccess = RootAccessState.REQUESTING) }
        return when (val rootResult = rootModuleScanner.scan()) {
            is RootModuleScanResult.Success -> {
                readPreferences.edit().putBoolean(KEY_ROOT_SCAN_GRANTED, true).apply()
                RootBootRestore.sync(appContext, rootGranted = true)
                // A partial root read is merged with the ordinary scan and the modules already known.
                val fallbackModules = if (rootResult.complete) rootResult.modules else current().modules + ordinaryFallback() + rootResult.modules
                // Duplicates collapse with the later entry winning, so root results override
                // fallback and known entries; the list is then sorted by label ignoring case, ties
                // by package name.
                val modules = fallbackModules.associateBy { it.packageName }.values
                    .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { module: InstalledModule -> module.label }.thenBy { it.packageName })
                update {
                    it.copy(
                        rootAccess = RootAccessState.GRANTED,
                        suMissing = false,
                        moduleScanSource = if (rootResult.complete) "root" else "root_partial",
                    )
                }
                AppLog.i("root_module_scan_result", "status=success modules=${rootResult.modules.size} packages=${rootResult.packagesSeen} complete=${rootResult.complete} ordinary_fallback=${!rootResult.complete} ordinary_failed=$ordinaryFallbackFailed")
                // A scan started by an explicit request chains a manual scope read once root is
                // confirmed.
                if (explicitRootRequest) {
                    startRootRead(true, "root_access_granted")
                }
                modules to rootResult.complete
            }
            is RootModuleScanResult.Failure -> {
                // A failure can still report root as granted, for example when the root command
                // ran but its output was unusable; the stored flag follows that value.
                readPreferences.edit().putBoolean(KEY_ROOT_SCAN_GRANTED, rootResult.granted).apply()
                if (rootResult.granted) {
                    RootBootRestore.sync(appContext, rootGranted = true)
                }
                update {
                    it.copy(
                        rootAccess = if (rootResult.granted) RootAccessState.GRANTED else RootAccessState.FAILED,
                        suMissing = rootResult.suMissing,
                        moduleScanSource = "package_manager_root_failed",
                    )
                }
                val fallbackModules = ordinaryFallback()
                AppLog.w("root_module_scan_result", "status=failed reason=${rootResult.reason} ordinary_failed=$ordinaryFallbackFailed")
                (current().modules + fallbackModules).associateBy { it.packageName }.values.toList() to false
            }
        }
    }

    /**
     * Recomputes apps and updates for a new module list and prunes per-package state that no
     * longer fits the installed versions; an incomplete scan skips history trimming and keeps
     * moduleScanning as is.
     */
    private fun applyScannedModules(modules: List<InstalledModule>, fullScanCompleted: Boolean = true) {
        // After a full scan, drop scope rows whose module is no longer installed.
        if (fullScanCompleted) {
            // The in-memory merged list is preferred; without one the saved history is read, and a
            // read failure only logs and skips trimming.
            val liveSnapshot = displayScopeAssignments
            val rootSnapshot = liveSnapshot ?: runCatching { scopeHistoryStore.read() }
                .onFailure { AppLog.w("scope_history_read", "status=failed reason=${it.javaClass.simpleName}") }
                .getOrNull()
            if (rootSnapshot != null) {
                val currentModulePackages = modules.mapTo(linkedSetOf()) { it.packageName }
                val boundedSnapshot = rootSnapshot.filter { it.modulePackageName in currentModulePackages }
                // The trimmed list replaces the in-memory one only when one already exists;
                // otherwise only the saved history is rewritten.
                if (displayScopeAssignments != null) {
                    displayScopeAssignments = boundedSnapshot
                }
                if (boundedSnapshot.size != rootSnapshot.size) saveScopeHistory(boundedSnapshot)
            }
        }
        // Apps are built outside update() because label loading queries the package manager.
        val mergedApps = buildApps((displayScopeAssignments ?: current().assignments), modules)
        update { snapshot ->
            val previousVersions = snapshot.modules.associate { it.packageName to VersionIdentity(it.versionCode, it.versionName) }
            val currentVersions = modules.associate { it.packageName to VersionIdentity(it.versionCode, it.versionName) }
            // A custom lookup stays valid only while the version recorded at lookup equals the
            // installed one; a missing entry on either side also drops it.
            val customUpdates = snapshot.customUpdates.filterKeys { sameVersion(snapshot.customUpdateVersions[it], currentVersions[it]) }
            // Without a catalog, keep only updates whose installed version did not change.
            val officialUpdates = snapshot.moduleCatalog?.let { catalog ->
                WorkPerformance.measure(WorkStage.CATALOG_JOIN) { updateRepository.joinOfficialCatalog(catalog, modules) }
            } ?: snapshot.updates.filterKeys { sameVersion(previousVersions[it], currentVersions[it]) }
            // Unlisted official entries are replaced by matching custom results, so custom updates
            // survive a rescan.
            val updates = applyCustomOverrides(officialUpdates, customUpdates, snapshot.customUpdateVersions, currentVersions)
            snapshot.copy(
                apps = mergedApps,
                modules = modules,
                updates = updates,
                moduleScanning = if (fullScanCompleted) false else snapshot.moduleScanning,
                moduleScanAtMillis = System.currentTimeMillis(),
                customUpdates = customUpdates,
                customUpdateVersions = snapshot.customUpdateVersions.filterKeys(customUpdates::containsKey),
                rootInstallFailures = snapshot.rootInstallFailures.filterKeys {
                    // A root failure is kept only while the package's version is unchanged by this
                    // scan; an update or uninstall drops it.
                    sameVersion(previousVersions[it], currentVersions[it])
                },
                rootInstallSuccesses = snapshot.rootInstallSuccesses.filterKeys {
                    // A success marker stays only while the installed version is exactly the one
                    // that install produced.
                    sameVersion(currentVersions[it], snapshot.rootInstallSuccesses[it])
                },
                preparedApks = snapshot.preparedApks.filter { (packageName, prepared) ->
                    currentVersions[packageName]?.let { current ->
                        ReleaseVersionPolicy.isNewer(
                            current,
                            VersionIdentity(prepared.versionCode, prepared.versionName),
                        )
                    } == true
                },
            )
        }
        // Persists the new lists, which also queues a restore that reads them back.
        persistLists()
    }

    /**
     * Reserves the package before the system installer opens; the APK goes into the pending map so
     * its file is protected and checked by reconcileSystemInstallsOnResume. Returns false while a
     * batch runs or the reservation is refused.
     */
    fun tryBeginSystemInstall(apk: VerifiedApk): Boolean {
        val packageName = apk.packageName
        synchronized(updateOperationLock) {
            if (bulkUpdateInFlight) return false
            if (!singleUpdates.reserveExternal(packageName)) return false
            synchronized(lock) { pendingSystemInstallPackages[packageName] = apk }
            update { it.copy(selfReplacementStarted = singleUpdates.selfReplacementStarted, externalInstallingPackage = packageName) }
        }
        return true
    }

    /**
     * Only logs; the handoff is tracked from tryBeginSystemInstall onward.
     */
    fun onSystemInstallerLaunched(packageName: String) {
        AppLog.i("system_install_pending", "package=$packageName")
    }

    internal fun startModuleReinstall(module: InstalledModule, apk: VerifiedApk): Boolean =
        startModuleReinstalls(listOf(ModuleReinstallCandidate(module, apk)))

    /**
     * A candidate needs a root install that failed with PM_FAILED whose output classifies as a
     * signature mismatch, plus a prepared APK of the same package that is newer than the installed
     * module; this app and ignored packages never qualify.
     */
    internal fun signatureReinstallCandidates(): List<ModuleReinstallCandidate> {
        val state = current()
        return state.modules.mapNotNull { module ->
            val ignored = module.packageName == appContext.packageName ||
                state.ignoredUpdatePackages.contains(module.packageName)
            val failure = state.rootInstallFailures[module.packageName]
            val apk = state.preparedApks[module.packageName]
            if (ignored || failure == null || apk == null ||
                failure.reason != RootApkInstallResult.Reason.PM_FAILED ||
                InstallFailureProblem.classify(failure.output) != InstallFailureProblem.SIGNATURE_MISMATCH ||
                apk.packageName != module.packageName ||
                !ReleaseVersionPolicy.isNewer(
                    VersionIdentity(module.versionCode, module.versionName),
                    VersionIdentity(apk.versionCode, apk.versionName),
                )
            ) null else ModuleReinstallCandidate(module, apk)
        }
    }

    /**
     * Refused while closed, a batch, scan or cache operation runs, or any candidate is updating.
     * Each request must equal a current candidate's APK and module version, so stale requests from
     * an old screen are rejected.
     */
    internal fun startModuleReinstalls(candidates: List<ModuleReinstallCandidate>): Boolean = synchronized(updateOperationLock) {
        val state = current()
        if (closed || bulkUpdateInFlight || state.moduleScanning || cacheOperationInFlight.get() || candidates.any { it.module.packageName in state.updatingPackages }) return false
        // Every requested candidate must still match a current signature-mismatch candidate.
        val eligible = signatureReinstallCandidates().associateBy { it.module.packageName }
        val sourcesMatch = candidates.all { requested ->
            eligible[requested.module.packageName]?.let { current ->
                current.apk == requested.apk &&
                    ReleaseVersionPolicy.sameVersion(
                        VersionIdentity(current.module.versionCode, current.module.versionName),
                        VersionIdentity(requested.module.versionCode, requested.module.versionName),
                    )
            } == true
        }
        // Example: a request whose APK is no longer prepared finds no eligible entry, all() is
        // false and startBatch is never called.
        sourcesMatch && moduleReinstaller.startBatch(candidates)
    }

    /**
     * Drops the handoff, releases the coordinator reservation and clears
     * externalInstallingPackage.
     */
    fun cancelSystemInstallHandoff(packageName: String) {
        synchronized(lock) { pendingSystemInstallPackages.remove(packageName) }
        singleUpdates.finishExternal(packageName)
        update { it.copy(
            selfReplacementStarted = singleUpdates.selfReplacementStarted,
            externalInstallingPackage = null,
        ) }
    }

    /**
     * Works on a copy of the pending map. Each package is rescanned, and a matching installed
     * version clears its prepared APK and errors; every handoff in the copy is cancelled
     * afterwards whether or not it installed.
     */
    fun reconcileSystemInstallsOnResume() {
        val pending = synchronized(lock) { pendingSystemInstallPackages.toMap() }
        if (pending.isEmpty() || closed || !systemInstallReconcileInFlight.compareAndSet(false, true)) return
        submitWork(background, WorkStage.INSTALL_RECONCILE) {
            try {
                pending.forEach { (packageName, prepared) ->
                    reconcileInstalledPackage(packageName).onSuccess {
                        val previous = currentInstalledVersion(packageName)
                        // The version is read after the rescan; confirmSystemInstall changes
                        // nothing unless it equals the prepared APK's version.
                        update { it.confirmSystemInstall(prepared, previous) }
                    }
                }
            } finally {
                pending.keys.forEach(::cancelSystemInstallHandoff)
                systemInstallReconcileInFlight.set(false)
                // The handed-off APKs are no longer protected once cancelled, so automatic cleanup
                // may remove them.
                scheduleAutomaticCleanup()
            }
        }
    }

    /**
     * Runs the same single-package reconcile used after installs, so a removed package is
     * reflected in the stored lists and the snapshot.
     */
    fun reconcileUninstalledPackage(packageName: String) {
        if (closed || background.isShutdown) return
        submitWork(background, WorkStage.INSTALL_RECONCILE, packageName) {
            reconcileInstalledPackage(packageName)
        }
    }

    /**
     * Both calls only queue work on the background thread; the scan runs before the catalog read.
     */
    fun refreshModuleLists() {
        scanModules()
        refreshModuleCatalog()
    }


    /**
     * Deduplicated like root reads; a rejected call returns before beginOperation, and the
     * refresh's finally always releases the flag and the cooldown operation.
     */
    fun refreshModuleCatalog(trigger: String = "manual") {
        AppLog.withOperation("module_catalog_refresh") {
            if (!moduleCatalogReadInFlight.compareAndSet(false, true)) {
                if (AppLog.isDebugEnabled()) {
                    AppLog.d("module_catalog_read_deduplicated", "trigger=$trigger")
                }
                return@withOperation
            }
            foregroundRefreshCooldown.beginOperation()
            AppLog.i("module_catalog_refresh_trigger", "trigger=$trigger")
            update {
                it.copy(
                    moduleCatalogReadStatus = ModuleCatalogReadStatus.READING,
                    moduleCatalogReadFailure = null,
                )
            }
            val token = AppLog.captureOperation()
            submitWork(background, WorkStage.CATALOG_REFRESH) {
                AppLog.withOperation(token, "reader") {
                    refreshModuleCatalogInOperation(trigger)
                }
            }
        }
    }

    // Reads the root catalog, merges official details, saves the result and updates the snapshot.
    fun refreshModuleCatalogInOperation(trigger: String) {
        try {
            // Recorded before anything can fail, so every attempt counts whatever its outcome.
            BackgroundUpdateStore(appContext).recordCatalogAttempt()
            // Reading the root catalog could prompt for root, so a pending or denied state is
            // passed on as ROOT_DENIED without running it.
            val rootResult = if (current().rootAccess == RootAccessState.FAILED || current().rootAccess == RootAccessState.REQUESTING) {
                AppLog.i("module_catalog_root_skipped", "reason=authorization_pending_or_denied trigger=$trigger")
                RootModuleCatalogResult.Failure(RootModuleCatalogResult.Reason.ROOT_DENIED)
            } else {
                WorkPerformance.measure(WorkStage.MANAGER_CACHE) { rootModuleCatalogRepository.readCatalog() }
            }
            if (rootResult is RootModuleCatalogResult.Success) {
                // A successful root read supplies the repository URL, which is stored and then
                // applied to the repository on the next line.
                repositorySource.baseUrl = rootResult.repositoryBaseUrl
            }
            updateRepository.setOfficialSource(baseUrl = repositorySource.baseUrl)
            val currentSnapshot = current()
            // The current in-memory catalog acts as the fallback cache; a missing source gets a
            // fixed default name and a missing time becomes 0.
            val existingCache = currentSnapshot.moduleCatalog?.let { catalog ->
                OfficialCatalogSnapshot(
                    catalog = catalog,
                    source = currentSnapshot.moduleCatalogSource ?: "LSP_MANAGER_REPO_CACHE",
                    modifiedAtMillis = currentSnapshot.moduleCatalogModifiedAtMillis ?: 0L,
                    channelDefaulted = currentSnapshot.moduleCatalogDefaultChannel
                )
            }
            // resolve combines the root result, the fallback cache and network fetches per
            // channel; the lambdas save the fetched body to the discovery cache and parse it with
            // timing.
            when (val resolved = OfficialCatalogRefresh.resolve(
                rootResult = rootResult,
                existingCache = existingCache,
                networkFetcher = { channel ->
                    fetchCatalogForChannel(channel)
                },
                networkMerge = { body, channel ->
                    parseCatalogMeasured(body, channel)
                },
                now = System.currentTimeMillis()
            )) {
                is OfficialCatalogRefreshResult.Success -> {
                    val visibleModuleIds = current().modules.map { it.packageName }.distinct()
                    // Official details already cached are merged only for installed modules, so
                    // the root catalog gains detail for what is shown without pulling in other
                    // entries.
                    val visibleCatalog = existingCache?.let { cache ->
                        OfficialCatalogRefresh.mergeOfficialDetails(
                            rootCatalog = resolved.snapshot.catalog,
                            officialVisibleEntries = cache.catalog.entries
                                .filterKeys { it in visibleModuleIds }
                        )
                    } ?: resolved.snapshot.catalog
                    // Detail fetches target only installed modules present in the merged catalog.
                    val targetedModuleIds = visibleModuleIds.filter { it in visibleCatalog.entries }
                    val detailResult = updateRepository.refreshOfficialDetails(
                        catalog = visibleCatalog,
                        moduleIds = targetedModuleIds
                    )
                    // Source and timestamp change only when at least one detail fetch succeeded;
                    // otherwise the resolved values stay.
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
                    // Example: 3 detail fetches succeeded and none failed, so a failed catalog
                    // network fetch is not reported; 0 succeeded plus a failed catalog fetch
                    // reports a failure.
                    val networkFailed = detailResult.failed > 0 || (detailResult.succeeded == 0 && resolved.networkFailed)
                    // Saves the catalog with the current modules to the background update store.
                    BackgroundUpdateStore(appContext).saveCatalog(refreshedSnapshot.catalog, current().modules)
                    // The flag is written only after a successful root catalog read; otherwise the
                    // stored value is just reported in the log.
                    val directoryPersisted = if (rootResult is RootModuleCatalogResult.Success) {
                        runCatching {
                            readPreferences.edit()
                                .putBoolean(
                                    KEY_CATALOG_READ_SUCCESSFULLY,
                                    true
                                )
                                .commit()
                        }.getOrDefault(false)
                    } else {
                        readPreferences.getBoolean(KEY_CATALOG_READ_SUCCESSFULLY, false)
                    }
                    // A successful resolve clears any earlier catalog error and joins the updates.
                    update { buildRefreshedSnapshot(refreshedSnapshot, detailResult, resolved, networkFailed, it) }
                    // Discovery follows the channel the catalog prefers.
                    discovery.setManagerChannel(refreshedSnapshot.catalog.preferredChannel)
                    persistLists()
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
                    // A failed resolve keeps the old catalog and updates and only marks the status
                    // FAILED with its reason.
                    update { failedRefreshSnapshot(resolved, it) }
                }
            }
        } catch (error: Exception) {
            AppLog.e(
                "module_catalog_refresh_end",
                "status=failure reason=${error.javaClass.simpleName}",
                error
            )
            // Any thrown error is shown as an unreadable catalog with a network failure.
            update { unreadableCatalogSnapshot(it) }
        } finally {
            foregroundRefreshCooldown.finishOperation(SystemClock.elapsedRealtime())
            moduleCatalogReadInFlight.set(false)
            // Cleanup is scheduled after every refresh, but scheduleAutomaticCleanup itself
            // returns early while updates run.
            scheduleAutomaticCleanup()
        }
    }

    /**
     * Saving to the discovery cache is a side effect of the fetch; any error, including the
     * empty-catalog check, is only logged and the fetched body is still returned through the
     * repository call.
     */
    private fun fetchCatalogForChannel(
        channel: ReleaseChannel,
    ): String? =
        updateRepository.fetchOfficialCatalog(channel) { body ->
            try {
                // Never overwrite the cached catalog with an empty one.
                val store = DiscoveryStore(appContext)
                val now = System.currentTimeMillis()
                val catalog = DiscoveryParser.parseCatalog(body)
                require(catalog.isNotEmpty())
                store.reconcileFirstSeen(catalog.map(DiscoveryModule::packageName), now)
                store.writeCatalog(body, now)
            } catch (e: Throwable) {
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

    /**
     * Rejoins official updates from the refreshed catalog, keeps custom results whose recorded
     * version still matches, re-applies them and clears earlier catalog errors.
     */
    private fun buildRefreshedSnapshot(
        refreshed: OfficialCatalogSnapshot,
        detailResult: OfficialDetailsRefreshResult,
        resolved: OfficialCatalogRefreshResult.Success,
        networkFailed: Boolean,
        snapshot: ScopeViewSnapshot,
    ): ScopeViewSnapshot {
        val refreshedCatalog = refreshed.catalog
        val installedVersions =
            snapshot.modules.associate { it.packageName to VersionIdentity(it.versionCode, it.versionName) }
        val updates =
            WorkPerformance.measure(WorkStage.CATALOG_JOIN) {
                updateRepository.joinOfficialCatalog(
                    refreshedCatalog,
                    snapshot.modules,
                )
            }
        // Example: a custom result recorded at version 3 with version 4 now installed is dropped
        // together with its recorded version.
        val customUpdates =
            snapshot.customUpdates.filterKeys { packageName ->
                sameVersion(snapshot.customUpdateVersions[packageName], installedVersions[packageName])
            }
        val customUpdateVersions = snapshot.customUpdateVersions.filterKeys(customUpdates::containsKey)
        return snapshot.copy(
            updates = applyCustomOverrides(updates, customUpdates, snapshot.customUpdateVersions, installedVersions),
            moduleCatalog = refreshedCatalog,
            moduleCatalogSource = refreshed.source,
            moduleCatalogModifiedAtMillis = refreshed.modifiedAtMillis,
            moduleCatalogChannel = refreshedCatalog.preferredChannel,
            moduleCatalogDefaultChannel = resolved.snapshot.channelDefaulted,
            moduleCatalogReadStatus = ModuleCatalogReadStatus.SUCCESS,
            moduleCatalogReadFailure = null,
            moduleCatalogNetworkFailed = networkFailed,
            moduleCatalogDetailFailures = detailResult.failed,
            customUpdates = customUpdates,
            customUpdateVersions = customUpdateVersions,
        )
    }

    /**
     * Only status fields change; catalog, updates and custom results stay as they were.
     */
    private fun failedRefreshSnapshot(
        result: OfficialCatalogRefreshResult.Failure,
        current: ScopeViewSnapshot,
    ): ScopeViewSnapshot =
        current.copy(
            moduleCatalogNetworkFailed = result.networkFailed,
            moduleCatalogReadStatus = ModuleCatalogReadStatus.FAILED,
            moduleCatalogReadFailure = result.reason,
        )

    private fun unreadableCatalogSnapshot(current: ScopeViewSnapshot): ScopeViewSnapshot =
        current.copy(
            moduleCatalogNetworkFailed = true,
            moduleCatalogReadStatus = ModuleCatalogReadStatus.FAILED,
            moduleCatalogReadFailure = RootModuleCatalogResult.Reason.INVALID_RESPONSE,
        )

    /**
     * Custom lookups run only for modules the official catalog does not list, once per package at
     * a time, and only when a source is configured; each rejection is logged with its reason.
     */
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
            // The marker lets a second call see already_running and lets the UI show progress
            // until the result is applied.
            update {
                it.copy(customLookupPackages = it.customLookupPackages + module.packageName)
            }
            val operation = AppLog.captureOperation()
            submitWork(batchExecutor, WorkStage.RELEASE_FETCH) {
                AppLog.withOperation(operation, "github_release") {
                    val startedAt = SystemClock.elapsedRealtime()
                    val lookup =
                        runCatching {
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
                            }.copy(customRepository = source)
                    // The installed version at completion time; compared below with the version
                    // the lookup started for.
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
                                lookup.matchesCustomSource(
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

    /**
     * Custom updates carry their notes and are stored directly. Official notes are fetched only
     * when none are cached for this update or the cached ones failed, so FAILED entries are
     * retried.
     */
    fun loadReleaseNotes(packageName: String) {
        val snapshot = current()
        val update = snapshot.updates[packageName] ?: return
        val supplied = suppliedReleaseNotes(update)
        if (supplied != null) {
            update { it.copy(releaseNotes = it.releaseNotes + (packageName to supplied)) }
            return
        }
        val tag = update.releaseTag ?: return
        val existing = snapshot.releaseNotes[packageName]
        if (existing?.matches(update) == true && existing.status != ReleaseNotesStatus.FAILED) {
            return
        }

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
                loadReleaseNotes(packageName, tag, update)
            }
        }
    }

    /**
     * Runs on batchExecutor; a failed fetch is stored as FAILED so the next call retries it.
     */
    private fun loadReleaseNotes(packageName: String, release: String, update: ModuleUpdate) {
        val started = SystemClock.elapsedRealtime()
        val body = runCatching {
            updateRepository.fetchReleaseNotes(packageName, release)
        }
            .onFailure {
                AppLog.e(
                    "release_notes_end",
                    "package=$packageName status=failure reason=${it.javaClass.simpleName}",
                    it
                )
            }
            .getOrNull()
        // Only store the notes if the update they were fetched for is still the current one.
        update { current ->
            val currentUpdate = current.updates[packageName] ?: return@update current
            // Notes are dropped when the update changed tag or source while they were fetched.
            if (currentUpdate.releaseTag != release || currentUpdate.customRepository != update.customRepository) return@update current
            current.copy(
                releaseNotes = current.releaseNotes + (
                    packageName to ReleaseNotesState(
                        tag = release,
                        status = if (body == null) ReleaseNotesStatus.FAILED else ReleaseNotesStatus.READY,
                        text = body
                    )
                )
            )
        }
        AppLog.i(
            "release_notes_end",
            "package=$packageName status=${if (body == null) "failed" else "success"} chars=${body?.length ?: 0} elapsed_ms=${SystemClock.elapsedRealtime() - started}"
        )
    }
    /**
     * True only for a package the official catalog does not list that also has a configured
     * source.
     */
    fun hasCustomReleaseSource(packageName: String): Boolean =
        isOfficiallyUnlisted(current(), packageName) && sourceStore.load().containsKey(packageName)

    /**
     * Rebuilds official updates from the current catalog so invalidateCustomSources can put them
     * back for packages whose custom source changed.
     */
    fun reloadCustomSources() {
        val customSources = sourceStore.load()
        update { current ->
            val catalog = current.moduleCatalog
            val officialUpdates = catalog?.let {
                updateRepository.joinOfficialCatalog(it, current.modules)
            }.orEmpty()
            current.invalidateCustomSources(customSources, officialUpdates)
        }
    }

    /**
     * Without a catalog nothing counts as unlisted, so custom lookups need a loaded catalog. A
     * package also counts as unlisted when its entry has no release for the preferred channel.
     */
    private fun isOfficiallyUnlisted(
        snapshot: ScopeViewSnapshot,
        packageName: String
    ): Boolean {
        val catalog = snapshot.moduleCatalog ?: return false
        val reference = catalog.entries[packageName]
        return reference == null || reference.selectRelease(catalog.preferredChannel) == null
    }

    /**
     * Only official entries with state UNLISTED are replaced, and only by a custom result recorded
     * at the installed version whose source still matches. Custom results for packages absent from
     * officialUpdates are never added.
     */
    private fun applyCustomOverrides(
        officialUpdates: Map<String, ModuleUpdate>,
        customUpdates: Map<String, ModuleUpdate>,
        customInstalled: Map<String, VersionIdentity>,
        installedVersions: Map<String, VersionIdentity>
    ): Map<String, ModuleUpdate> {
        val customSources = sourceStore.load()
        return officialUpdates.mapValues { (packageName, official) ->
            if (
                official.state != UpdateState.UNLISTED ||
                !sameVersion(customInstalled[packageName], installedVersions[packageName])
            ) {
                return@mapValues official
            }
            val custom = customUpdates[packageName]
                ?.takeIf { it.matchesCustomSource(customSources) }
                ?: return@mapValues official
            custom
        }
    }

    /**
     * Null on either side counts as different, so unknown versions never match.
     */
    private fun sameVersion(left: VersionIdentity?, right: VersionIdentity?): Boolean =
        left != null && right != null && ReleaseVersionPolicy.sameVersion(left, right)

    /**
     * Refused while any update, self replacement, external install or scan runs. A null selection
     * means every available package; a given selection is cut down to available packages, and a
     * new plan resets progress and summary.
     */
    fun prepareBulkUpdatePlan(selectedPackages: Set<String>? = null): BulkUpdatePlan? =
        AppLog.withOperation("bulk_plan_prepare") {
            synchronized(updateOperationLock) {
                if (singleUpdateInFlight || bulkUpdateInFlight || singleUpdates.selfReplacementStarted || current().externalInstallingPackage != null) {
                    AppLog.w("bulk_update_plan_rejected", "reason=busy")
                    return@synchronized null
                }
                val current = current()
                if (current.moduleScanning) {
                    AppLog.w("bulk_update_plan_rejected", "reason=module_scan_running")
                    return@synchronized null
                }
                val availablePackages = ModuleUpdateSelection.availablePackages(
                    modules = current.modules,
                    updates = current.updates,
                    ignoredPackages = current.ignoredUpdatePackages
                )
                val plan = BulkUpdatePlanner.create(
                    modules = current.modules,
                    updates = current.updates,
                    selfPackageName = appContext.packageName,
                    selectedPackages = selectedPackages?.intersect(availablePackages) ?: availablePackages
                )
                val planLogOperation = AppLog.captureOperation()
                // Captured so later asset choices, skips, execution and cancel log under this
                // plan's operation.
                bulkPlanLogOperation = planLogOperation
                update { it.copy(bulkPlan = plan, bulkProgress = null, bulkSummary = null) }
                AppLog.i(
                    "bulk_update_plan_created",
                    "scope=${if (selectedPackages == null) "all" else "selected"} requested_count=${selectedPackages?.size ?: current.modules.size} matched_count=${plan.items.size} selected=${plan.selectedItemCount} needs_selection=${plan.items.count { it.selection == BulkAssetSelection.NEEDS_USER }}"
                )
                plan
            }
        }

    /**
     * Refused while the package is updating, a batch runs or a self replacement started. Ignoring
     * needs an installed module, while un-ignoring does not; the bulk plan is dropped since its
     * contents may change.
     */
    fun setModuleUpdateIgnored(packageName: String, ignored: Boolean): Boolean =
        AppLog.withOperation("module_update_ignore", packageName) {
            synchronized(updateOperationLock) {
                if (
                    singleUpdates.packages.contains(packageName) ||
                    bulkUpdateInFlight ||
                    singleUpdates.selfReplacementStarted
                ) {
                    return@synchronized false
                }
                if (ignored && current().modules.none { it.packageName == packageName }) {
                    return@synchronized false
                }
                try {
                    val ignoredPackages = ignoredUpdatesStore.setIgnored(packageName, ignored)
                    update { it.copy(ignoredUpdatePackages = ignoredPackages, bulkPlan = null) }
                    val settled = current()
                    // The update reminder is rebuilt from the new state so ignored packages leave
                    // the notification; without a catalog it is left as is.
                    settled.moduleCatalog?.let { catalog ->
                        ModuleUpdateReminder(appContext).show(
                            BackgroundUpdateResult(
                                catalog = catalog,
                                pendingModules = settled.modules.filter { module ->
                                    settled.updates[module.packageName]?.state == UpdateState.UPDATE_AVAILABLE
                                },
                                incomplete = settled.moduleCatalogNetworkFailed ||
                                    settled.moduleCatalogDetailFailures > 0
                            )
                        )
                    }
                    AppLog.i("module_update_ignore_saved", "ignored=$ignored count=${ignoredPackages.size}")
                    true
                } catch (throwable: Exception) {
                    AppLog.e("module_update_ignore_failed", "ignored=$ignored", throwable)
                    false
                }
            }
        }

    /**
     * Reloads the ignore set saved elsewhere and drops the bulk plan built with the old set.
     */
    fun reloadIgnoredUpdates() {
        val ignoredPackages = ignoredUpdatesStore.load()
        update { it.copy(ignoredUpdatePackages = ignoredPackages, bulkPlan = null) }
    }

    /**
     * The asset must be one of the plan item's assets, found with equality, and selectAsset must
     * accept it; each refusal is logged with its reason.
     */
    fun selectBulkPlanAsset(packageName: String, asset: ModuleAsset): Boolean =
        AppLog.withOperation(bulkPlanLogOperation, "asset_select") {
            synchronized(updateOperationLock) {
                if (
                    singleUpdateInFlight || bulkUpdateInFlight ||
                    singleUpdates.selfReplacementStarted
                ) {
                    AppLog.w("bulk_update_plan_selection_rejected", "reason=busy")
                    return@synchronized false
                }
                val currentPlan = current().bulkPlan
                if (currentPlan == null) {
                    AppLog.w("bulk_update_plan_selection_rejected", "reason=no_plan")
                    return@synchronized false
                }
                val planItem = currentPlan.items.firstOrNull { it.module.packageName == packageName }
                if (planItem == null) {
                    AppLog.w("bulk_update_plan_selection_rejected", "reason=package_not_in_plan")
                    return@synchronized false
                }
                val selectedIndex = planItem.assets.indexOf(asset)
                if (selectedIndex < 0) {
                    AppLog.w("bulk_update_plan_selection_rejected", "reason=asset_not_in_plan package=$packageName")
                    return@synchronized false
                }
                val selectedPlan = currentPlan.selectAsset(packageName, asset)
                if (selectedPlan == null) {
                    AppLog.w("bulk_update_plan_selection_rejected", "reason=invalid_plan_selection package=$packageName")
                    return@synchronized false
                }
                update { it.copy(bulkPlan = selectedPlan, bulkSummary = null) }
                AppLog.i(
                    "bulk_update_plan_asset_selected",
                    "package=$packageName asset_index=$selectedIndex asset_name=${AppLog.sanitize(asset.name, 80)} asset_count=${planItem.assets.size}"
                )
                true
            }
        }

    /**
     * A skip is refused while busy, without a plan, for a package outside the plan, or when skip
     * returns null.
     */
    fun skipBulkPlanItem(packageName: String): Boolean = AppLog.withOperation(bulkPlanLogOperation, "item_skip") {
        synchronized(updateOperationLock) {
            if (
                singleUpdateInFlight || bulkUpdateInFlight ||
                singleUpdates.selfReplacementStarted
            ) {
                AppLog.w("bulk_update_plan_skip_rejected", "reason=busy")
                return@synchronized false
            }
            val currentPlan = current().bulkPlan
            if (currentPlan == null) {
                AppLog.w("bulk_update_plan_skip_rejected", "reason=no_plan")
                return@synchronized false
            }
            if (currentPlan.items.none { it.module.packageName == packageName }) {
                AppLog.w("bulk_update_plan_skip_rejected", "reason=package_not_in_plan")
                return@synchronized false
            }
            val skippedPlan = currentPlan.skip(packageName)
            if (skippedPlan == null) {
                AppLog.w("bulk_update_plan_skip_rejected", "reason=invalid_plan_skip")
                return@synchronized false
            }
            update { it.copy(bulkPlan = skippedPlan) }
            AppLog.i("bulk_update_plan_item_skipped", "package=$packageName reason=user_choice")
            true
        }
    }

    fun executeSelectedBulkPlan(): Boolean =
        AppLog.withOperation(bulkPlanLogOperation, "execute") { executeSelectedBulkPlanInOperation() }

    /**
     * The checks and the bulkUpdateInFlight flag are set together under updateOperationLock, so no
     * single update or second batch can start between them. The queue then runs on batchExecutor
     * and the function returns true.
     */
    private fun executeSelectedBulkPlanInOperation(): Boolean {
        val plan: BulkUpdatePlan
        synchronized(updateOperationLock) {
            if (singleUpdateInFlight || bulkUpdateInFlight || singleUpdates.selfReplacementStarted ||
                current().externalInstallingPackage != null
            ) {
                AppLog.w("bulk_update_start_rejected", "reason=busy")
                return false
            }
            if (current().moduleScanning) {
                AppLog.w("bulk_update_start_rejected", "reason=module_scan_running")
                return false
            }
            plan = current().bulkPlan ?: run {
                AppLog.w("bulk_update_start_rejected", "reason=no_plan")
                return false
            }
            if (!plan.isReady) {
                AppLog.w(
                    "bulk_update_start_rejected",
                    "reason=multi_asset_selection_required unresolved=" +
                        plan.items.count { it.selection == BulkAssetSelection.NEEDS_USER },
                )
                return false
            }
            bulkUpdateInFlight = true
            bulkCancelRequested.set(false)
            // Initial progress marks skipped items SKIPPED and all others PENDING before the queue
            // starts.
            update {
                it.copy(
                    bulkProgress = BulkUpdateProgress(
                        BulkUpdateMode.REAL,
                        plan.items.map { item ->
                            BulkUpdateItemProgress(
                                item.module.packageName,
                                if (item.selection == BulkAssetSelection.SKIPPED) {
                                    BulkUpdateItemStatus.SKIPPED
                                } else {
                                    BulkUpdateItemStatus.PENDING
                                },
                            )
                        },
                    ),
                    bulkSummary = null,
                )
            }
        }
        val startedAt = SystemClock.elapsedRealtime()
        val token = AppLog.captureOperation()
        AppLog.i("bulk_update_start", "target_count=${plan.selectedItemCount} total=${plan.items.size}")
        plan.items.filter { it.selection == BulkAssetSelection.SKIPPED }.forEach { item ->
            AppLog.i("bulk_update_item_end", "package=${item.module.packageName} status=skipped reason=user_choice")
        }
        submitWork(batchExecutor, WorkStage.BULK_UPDATE) {
            AppLog.withOperation(token, "queue") {
                // If the queue itself throws, a summary with every non-skipped item failed is used
                // instead.
                val summary = try {
                    bulkUpdateQueue.run(
                        plan,
                        BulkUpdateMode.REAL,
                        { item ->
                            AppLog.withOperation("module_update_item", item.module.packageName) {
                                val itemStartedAt = SystemClock.elapsedRealtime()
                                AppLog.i(
                                    "bulk_update_item_start",
                                    "package=${item.module.packageName} " +
                                        "installed_version_code=${item.module.versionCode} " +
                                        "expected_version_code=${item.expectedVersionCode} " +
                                        "expected_version_name=${AppLog.sanitize(item.expectedVersionName ?: "", 120)} " +
                                        "channel=${item.releaseChannel} asset_count=${item.assets.size}",
                                )
                                val outcome = performUpdate(
                                    item.module,
                                    checkNotNull(item.selectedAsset),
                                    item.expectedVersionCode,
                                    item.expectedVersionName,
                                    item.releaseTag,
                                    item.releaseChannel,
                                    item.selection == BulkAssetSelection.AUTOMATIC_SINGLE,
                                )
                                AppLog.i(
                                    "bulk_update_item_end",
                                    "package=${item.module.packageName} status=${outcome.kind.name.lowercase()} " +
                                        "reason=${outcome.reason ?: "none"} " +
                                        "elapsed_ms=${SystemClock.elapsedRealtime() - itemStartedAt}",
                                )
                                outcome
                            }
                        },
                        bulkCancelRequested::get,
                        { progress -> update { it.copy(bulkProgress = progress) } },
                    )
                } catch (e: Exception) {
                    AppLog.e("bulk_update_end", "status=failure reason=${e.javaClass.simpleName}", e)
                    failedBulkSummary(plan)
                }
                current().bulkProgress?.items
                    ?.filter { it.status == BulkUpdateItemStatus.CANCELLED }
                    ?.forEach { progress ->
                        AppLog.i(
                            "bulk_update_item_end",
                            "package=${progress.packageName} status=cancelled reason=cancel_requested",
                        )
                    }
                // Final progress keeps the item statuses but clears the current package and marks
                // the run stopped.
                update { previous ->
                    previous.copy(
                        bulkProgress = previous.bulkProgress?.copy(
                            currentPackageName = null,
                            cancelRequested = summary.cancelled,
                            isRunning = false,
                        ),
                        bulkSummary = summary,
                    )
                }
                // Both flags drop together under the lock, so a new batch sees a finished state.
                synchronized(updateOperationLock) {
                    bulkCancelRequested.set(false)
                    bulkUpdateInFlight = false
                }
                // List restores requested while the batch was running are applied now.
                if (deferredListRestore) {
                    restoreCachedLists()
                }
                scheduleAutomaticCleanup()
                AppLog.i(
                    "bulk_update_end",
                    "total=${summary.totalCount} success=${summary.successCount} failed=${summary.failedCount} " +
                        "skipped=${summary.skippedCount} cancelled=${summary.cancelledCount} " +
                        "elapsed_ms=${SystemClock.elapsedRealtime() - startedAt}",
                )
            }
        }
        return true
    }

    /**
     * Only sets the flag; the running item finishes and the queue stops before the next one. A
     * second request while one is pending is rejected.
     */
    fun cancelBulkUpdate() {
        AppLog.withOperation(bulkPlanLogOperation, "cancel") {
            synchronized(updateOperationLock) {
                if (!bulkUpdateInFlight) {
                    AppLog.i("bulk_update_cancel_rejected", "reason=not_running")
                    return@withOperation
                }
                if (bulkCancelRequested.get()) {
                    AppLog.i("bulk_update_cancel_rejected", "reason=already_requested")
                    return@withOperation
                }
                bulkCancelRequested.set(true)
                AppLog.i(
                    "bulk_update_cancel_requested",
                    "current_package=${current().bulkProgress?.currentPackageName ?: "none"}",
                )
                update { previous ->
                    previous.copy(
                        bulkProgress = previous.bulkProgress?.copy(cancelRequested = true),
                    )
                }
            }
        }
    }

    /**
     * Starts a single-module update on the download pool. A stale custom source reloads sources
     * and starts nothing. Otherwise the package is reserved under updateOperationLock, unless
     * closed, a batch or scan runs, or a reinstall is pending for it.
     */
    fun download(
        module: InstalledModule,
        asset: ModuleAsset,
        selectedUpdate: ModuleUpdate? = null,
        selectedByUser: Boolean = false,
    ) {
        AppLog.withOperation("single_module_update", module.packageName) {
            // This snapshot is passed to the worker, which uses its catalog and its updates map
            // even if the live state changes later.
            val snapshot = current()
            val resolvedUpdate = selectedUpdate ?: snapshot.updates[module.packageName]
            if (resolvedUpdate != null && !resolvedUpdate.matchesCustomSource(sourceStore.load())) {
                reloadCustomSources()
                return@withOperation
            }
            synchronized(updateOperationLock) {
                if (!closed && !bulkUpdateInFlight && !current().moduleScanning &&
                    module.packageName !in (current().moduleReinstall?.pendingPackages ?: emptySet()) &&
                    singleUpdates.tryStart(module.packageName)
                ) {
                    update {
                        markDownloadQueued(module, it).copy(
                            downloadProgress = it.downloadProgress + (module.packageName to 0),
                            downloadErrors = it.downloadErrors - module.packageName,
                        )
                    }
                    bulkPlanLogOperation = null
                } else {
                    AppLog.w(
                        "module_update_start_rejected",
                        "package=${module.packageName} reason=duplicate_or_busy",
                    )
                    return@withOperation
                }
            }
            val token = AppLog.captureOperation()
            val startedAt = SystemClock.elapsedRealtime()
            // Each job gets its own downloader so close() can cancel this one download without
            // touching others.
            val downloader = VerifiedApkDownloader(appContext)
            downloaders[module.packageName] = downloader
            submitWork(downloadExecutor, WorkStage.SINGLE_UPDATE, module.packageName) {
                runDownloadInstall(token, snapshot, resolvedUpdate, module, asset, selectedByUser, downloader, startedAt)
            }
        }
    }

    /**
     * Queuing a single download clears any previous bulk-update summary.
     */
    private fun markDownloadQueued(
        module: InstalledModule,
        current: ScopeViewSnapshot
    ): ScopeViewSnapshot =
        current.copy(
            updatingPackages = singleUpdates.packages,
            updatePhases = current.updatePhases + (
                module.packageName to ModuleUpdatePhase.QUEUED
                ),
            bulkSummary = null
        )

    /**
     * Worker body of download(): resolves the release tag, expected version and channel, then runs
     * performUpdate. The finally always frees the package and refreshes the snapshot.
     */
    private fun runDownloadInstall(
        token: OperationContextToken?,
        snapshot: ScopeViewSnapshot,
        moduleUpdate: ModuleUpdate?,
        module: InstalledModule,
        asset: ModuleAsset,
        selectedByUser: Boolean,
        downloader: VerifiedApkDownloader,
        startedMillis: Long
    ) {
        AppLog.withOperation(token, "download_install") {
            var completed = false
            try {
                if (closed) return@withOperation
                val catalog = snapshot.moduleCatalog
                val catalogEntry = catalog?.entries?.get(module.packageName)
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
                // Without an update entry the channel falls back to STABLE.
                val releaseChannel = moduleUpdate?.releaseChannel ?: ReleaseChannel.STABLE
                // A renamed single asset may be accepted only when the user did not pick it and
                // the update listed exactly one asset.
                val allowRenamedSingle = !selectedByUser && moduleUpdate?.assets?.size == 1
                val outcome = performUpdate(
                    module,
                    asset,
                    expectedVersionCode,
                    expectedVersionName,
                    releaseTag,
                    releaseChannel,
                    allowRenamedSingle,
                    downloader
                )
                completed = outcome.kind == BulkUpdateOutcomeKind.SUCCESS
                AppLog.i(
                    "module_update_end",
                    "package=${module.packageName} status=" +
                        outcome.kind.name.lowercase() +
                        " had_snapshot_update=${snapshot.updates.containsKey(module.packageName)}" +
                        " elapsed_ms=${SystemClock.elapsedRealtime() - startedMillis}"
                )
            } finally {
                // This cleanup also runs when the job exits early because the state is closed, or
                // when performUpdate throws. Two-argument remove deletes the entry only while it
                // still maps to this downloader, so a newer downloader for the package stays.
                downloaders.remove(module.packageName, downloader)
                singleUpdates.complete(module.packageName, completed)
                update { markDownloadFinished(module, it) }
                // Deferred restores and cleanup wait until no single update remains, so a restore
                // cannot overwrite a package that is still installing.
                if (!singleUpdateInFlight) {
                    if (deferredListRestore) restoreCachedLists()
                    scheduleAutomaticCleanup()
                }
            }
        }
    }

    private fun markDownloadFinished(
        module: InstalledModule,
        current: ScopeViewSnapshot
    ): ScopeViewSnapshot =
        current.copy(
            updatingPackages = singleUpdates.packages,
            updatePhases = current.updatePhases - module.packageName,
            selfReplacementStarted = singleUpdates.selfReplacementStarted
        )

    /**
     * Installs a release from the discovery list, possibly as a fresh install. Cheap checks run
     * first, then the same checks are repeated under updateOperationLock before the package is
     * reserved; returns false on any refusal.
     */
    fun installDiscoveryAsset(
        module: DiscoveryModule,
        release: DiscoveryRelease,
        asset: ModuleAsset
    ): Boolean {
        if (asset !in release.assets || module.packageName.isBlank()) {
            return false
        }
        val snapshot = current()
        if (closed ||
            snapshot.moduleScanning ||
            bulkUpdateInFlight
        ) {
            return false
        }
        // The expected version comes from the release tag; a null result means no version is
        // required.
        val identity = ReleaseVersionPolicy.officialVersion(release.tag)
        val packageName = module.packageName
        synchronized(updateOperationLock) {
            if (closed || bulkUpdateInFlight || current().moduleScanning ||
                current().moduleReinstall?.pendingPackages.orEmpty().contains(packageName) ||
                !singleUpdates.tryStart(packageName)
            ) {
                return false
            }
            update {
                it.copy(
                    updatingPackages = singleUpdates.packages,
                    updatePhases = it.updatePhases + (packageName to ModuleUpdatePhase.QUEUED)
                )
            }
        }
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
                    // Looked up when the job runs, so a package not installed yet gives null and
                    // performAssetInstall takes the new-install path.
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
                            updatingPackages = singleUpdates.packages,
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
        return true
    }

    /**
     * Adapts an installed module to performAssetInstall; the default downloader is the shared one
     * used by bulk items.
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


    /**
     * Runs preflight checks, downloads and verifies the APK, then installs it with root while the
     * coordinator holds the package. Every failure becomes a failed outcome with a reason and
     * never propagates.
     */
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
        val installed = target.installedModule?.let { VersionIdentity(it.versionCode, it.versionName) }
        // Clears every earlier result for the package so the new attempt starts from a clean
        // slate.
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
            // The installed version is read again because the module's snapshot copy may be stale.
            val currentBeforeDownload = currentInstalledVersion(packageName)
            // A known module that is gone now fails as MODULE_NOT_INSTALLED rather than as a
            // version change.
            if (installed != null && currentBeforeDownload == null) {
                return failRootPreflight(packageName, RootApkInstallResult.Reason.MODULE_NOT_INSTALLED)
            }
            // Example: the snapshot had version 3 but 4 is installed now, or a discovery install
            // finds the package appeared, so the install stops as INSTALLED_VERSION_CHANGED.
            if ((installed == null) != (currentBeforeDownload == null) ||
                installed != null && currentBeforeDownload != null &&
                !ReleaseVersionPolicy.sameVersion(installed, currentBeforeDownload)
            ) {
                return failRootPreflight(
                    packageName,
                    RootApkInstallResult.Reason.INSTALLED_VERSION_CHANGED
                )
            }
            // Example: installed 5 and expected 5 fails CANDIDATE_NOT_NEWER; expected 6 passes.
            // With no expected code the check is skipped.
            if (currentBeforeDownload != null && expectedVersionCode != null &&
                !ReleaseVersionPolicy.isNewer(
                    currentBeforeDownload,
                    VersionIdentity(expectedVersionCode, expectedVersionName)
                )
            ) {
                return failRootPreflight(packageName, RootApkInstallResult.Reason.CANDIDATE_NOT_NEWER)
            }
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
                // Example: 37 gives stage 7 and is published; 38 is also stage 7 and skipped; 40
                // gives 8 and is published. A null progress maps to -1.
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
            // Closing after the download is reported through the catch below; as
            // InterruptedIOException is not one of the specific types there, it becomes NETWORK.
            if (closed) throw InterruptedIOException("Closed")
            // The block runs while the coordinator holds the installation; a null result becomes a
            // CANCELLED failure.
            return singleUpdates.withInstallation(packageName) {
                update {
                    it.copy(
                        updatePhases = it.updatePhases + (packageName to ModuleUpdatePhase.INSTALLING),
                        selfReplacementStarted = singleUpdates.selfReplacementStarted,
                        installingPackage = packageName
                    )
                }
                // For this app the checkpoint must be saved before installing; for other packages
                // recordSelfInstall returns at once and the error stays null.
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
                // Success refreshes the package in the stored lists; failure tells the coordinator
                // a replacement did not happen.
                if (outcome.kind == BulkUpdateOutcomeKind.SUCCESS) {
                    reconcileInstalledPackage(packageName)
                } else {
                    singleUpdates.replacementFailed(packageName)
                }
                outcome
            } ?: BulkUpdateOutcome.failed("CANCELLED")
        } catch (error: Exception) {
            // Maps the error to a user-facing problem. Example: an HTTP 404 becomes LINK_EXPIRED,
            // other HTTP statuses and I/O errors become NETWORK.
            val reason = when {
                error is AssetSelectionRequiredException -> DownloadProblem.ASSETS_CHANGED
                error is VerifiedApkDownloader.HttpStatusException && error.statusCode == HttpURLConnection.HTTP_NOT_FOUND ->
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
            // Runs for every path, including early preflight returns, so the package never keeps a
            // stale phase.
            update {
                it.copy(
                    updatePhases = it.updatePhases - packageName,
                    selfReplacementStarted = singleUpdates.selfReplacementStarted
                )
            }
        }
    }

    /**
     * Thrown by recoverOfficialAsset when no replacement asset can be chosen; mapped to
     * ASSETS_CHANGED.
     */
    private class AssetSelectionRequiredException : Exception()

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
        /**
         * A vector channel preferred by the catalog is used for the fetch; otherwise the release's
         * own channel.
         */
        val preferredChannel = current().moduleCatalog?.preferredChannel?.takeIf { it.isVector } ?: channel
        val assets = updateRepository.fetchOfficialReleaseAssets(packageName, releaseTag, preferredChannel)
            ?: return null
        /**
         * Fetched assets are written into the update and the catalog entry only while the update
         * still has this tag and channel.
         */
        update { previous ->
            val moduleUpdate = previous.updates[packageName]
            if (moduleUpdate == null || moduleUpdate.releaseTag != releaseTag || moduleUpdate.releaseChannel != channel) {
                return@update previous
            }
            val moduleCatalog = previous.moduleCatalog
            val entry = moduleCatalog?.entries?.get(packageName)?.let { catalogEntry ->
                val channelEntry = when (channel) {
                    ReleaseChannel.STABLE ->
                        if (catalogEntry.latestRelease == releaseTag) {
                            catalogEntry.copy(assets = assets)
                        } else {
                            catalogEntry
                        }
                    ReleaseChannel.BETA ->
                        if (catalogEntry.latestBetaRelease == releaseTag) {
                            catalogEntry.copy(betaAssets = assets)
                        } else {
                            catalogEntry
                        }
                    ReleaseChannel.NIGHTLY ->
                        if (catalogEntry.latestSnapshotRelease == releaseTag) {
                            catalogEntry.copy(snapshotAssets = assets)
                        } else {
                            catalogEntry
                        }
                    // Vector channels leave the base entry alone; their releases are patched by
                    // tag just below.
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
        /**
         * No suitable asset forces a new selection; an asset at the same location returns null so
         * no second download is tried.
         */
        val asset = OfficialAssetRecovery.select(original, assets, channel, allowRenamedSingle)
            ?: throw AssetSelectionRequiredException()
        val hasNewDownloadLocation = OfficialAssetRecovery.hasNewDownloadLocation(original, asset)
        AppLog.i(
            "official_asset_recovery",
            "package=$packageName channel=$channel asset_count=${assets.size} retry=$hasNewDownloadLocation",
        )
        return if (hasNewDownloadLocation) asset else null
    }

    /**
     * Records a validation-stage failure and clears progress; the phase is cleared by
     * performAssetInstall's finally.
     */
    private fun failRootPreflight(
        packageName: String,
        reason: RootApkInstallResult.Reason,
    ): BulkUpdateOutcome {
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
     * Builds a module from the package manager with the given label, no description and an empty
     * path when application info is absent; an unknown package gives null.
     */
    private fun currentInstalledModule(packageName: String, label: String): InstalledModule? = try {
        val info = appContext.packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0L))
        InstalledModule(
            packageName = packageName,
            label = label,
            versionName = info.versionName,
            versionCode = info.longVersionCode,
            description = null,
            apkPath = info.applicationInfo?.sourceDir.orEmpty(),
        )
    } catch (_: PackageManager.NameNotFoundException) {
        null
    }

    /**
     * Returns null when the package is not installed; only NameNotFoundException is caught.
     */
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
     * Example: 5 items with 2 skipped gives total 5, failed 3, skipped 2 and no successes.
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
            totalCount = outcomes.size,
            successCount = 0,
            simulatedCount = 0,
            failedCount = outcomes.size - skipped,
            skippedCount = skipped,
            cancelledCount = 0,
            cancelled = false,
        )
    }

    /** Runs [block] on [executor] inside the caller's log operation, measuring queue and run time. */
    private fun submitWork(
        executor: ExecutorService,
        stage: WorkStage,
        packageName: String? = null,
        block: () -> Unit,
    ): Future<*> {
        // Both the queue time and the log operation are captured on the calling thread, so the
        // measured time includes waiting in the queue.
        val queuedNow = WorkPerformance.queuedNow()
        val parentOperation = AppLog.captureOperation()
        // An exception escaping block is stored in the returned Future by the executor instead of
        // ending the worker thread.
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

    /**
     * Only one manual cache operation at a time. The snapshot shows reading or cleaning until the
     * worker finishes, and the in-flight flag is cleared in every outcome.
     */
    private fun runApkCacheOperation(clean: Boolean) {
        if (cacheExecutor.isShutdown || !cacheOperationInFlight.compareAndSet(false, true)) return
        update {
            it.copy(
                apkCacheReading = !clean,
                apkCacheCleaning = clean,
                apkCacheError = false,
                apkCacheResult = null,
            )
        }
        AppLog.withOperation(if (clean) "apk_cache_clean" else "apk_cache_scan") {
            try {
                submitWork(
                    cacheExecutor,
                    if (clean) WorkStage.APK_CACHE_CLEAN else WorkStage.APK_CACHE_SCAN,
                ) {
                    try {
                        // The canonical path is used for the cache directory.
                        val cacheDir = File(appContext.filesDir.canonicalFile, "update-cache")
                        // Protected files are prepared APKs, files other owners registered in
                        // ActiveApkFiles, pending handoff files, the self-update target and the
                        // reinstall store's file.
                        val protectedFiles = current().preparedApks.values.mapTo(LinkedHashSet()) { it.file }
                        protectedFiles.addAll(ActiveApkFiles.snapshot())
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
                        // The self-update APK is protected while a checkpoint exists so it can be
                        // re-offered after the app restarts.
                        val checkpoint = selfUpdateStore.read()
                        if (checkpoint != null) {
                            protectedFiles.add(
                                File(cacheDir, "${appContext.packageName}_${checkpoint.target.versionCode}.apk"),
                            )
                        }
                        ModuleReinstallStore(appContext).protectedFile()?.let { protectedFiles.add(it) }
                        // The cleaner gets a reader for each archive's package and version and a
                        // lookup of installed versions to decide what is removable.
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
                            update { withCleanResult(result, it) }
                            AppLog.i(
                                "apk_cache_clean_end",
                                "busy=${result.busy} removed_count=${result.removedCount} " +
                                    "removed_bytes=${result.removedBytes} failures=${result.failedCount}",
                            )
                        } else {
                            val usage = cleaner.inspect(protectedFiles)
                            update { withUsage(usage, it) }
                            AppLog.i(
                                "apk_cache_scan_end",
                                "removable_count=${usage.removableCount} removable_bytes=${usage.removableBytes} " +
                                    "retained_count=${usage.retainedCount} failures=${usage.failedCount}",
                            )
                        }
                    } catch (e: Exception) {
                        update { withApkCacheFailed(it) }
                        AppLog.e(
                            "apk_cache_operation_failed",
                            "clean=$clean reason=${e.javaClass.simpleName}",
                            e,
                        )
                    } finally {
                        cacheOperationInFlight.set(false)
                    }
                }
            } catch (e: Exception) {
                cacheOperationInFlight.set(false)
                update { it.copy(apkCacheReading = false, apkCacheCleaning = false) }
                AppLog.e("apk_cache_operation_rejected", "clean=$clean", e)
            }
        }
    }

    /**
     * A clean result without usage keeps the last known usage.
     */
    private fun withCleanResult(
        result: ApkCacheCleanResult,
        current: ScopeViewSnapshot,
    ): ScopeViewSnapshot =
        current.copy(
            apkCacheUsage = result.usage ?: current.apkCacheUsage,
            apkCacheReading = false,
            apkCacheCleaning = false,
            apkCacheResult = result,
        )

    private fun withUsage(
        usage: ApkCacheUsage,
        current: ScopeViewSnapshot,
    ): ScopeViewSnapshot =
        current.copy(
            apkCacheUsage = usage,
            apkCacheReading = false,
        )

    private fun withApkCacheFailed(current: ScopeViewSnapshot): ScopeViewSnapshot =
        current.copy(
            apkCacheReading = false,
            apkCacheCleaning = false,
            apkCacheError = true,
        )

    /**
     * closed is set before anything is cancelled so running jobs see it. Download and batch
     * executors are shut down so running tasks finish after their downloads are cancelled and the
     * cancel flag set, while background and cache executors are interrupted.
     */
    fun close() {
        val bulkRunning = current().bulkProgress?.isRunning == true
        val activeDownloads = current().downloadProgress.size
        val activeInstall = current().installingPackage ?: "none"
        AppLog.i("state_close", "bulk_running=$bulkRunning downloads=$activeDownloads installing=$activeInstall")
        closed = true
        moduleReinstaller.close()
        listStore.unregisterListener(listCacheListener)
        ActiveApkFiles.remove(cacheFilesOwner)
        singleUpdates.close()
        for (downloader in downloaders.values) {
            downloader.cancel()
        }
        downloadExecutor.shutdown()
        bulkCancelRequested.set(true)
        apkDownloader.cancel()
        discovery.close()
        background.shutdownNow()
        cacheExecutor.shutdownNow()
        batchExecutor.shutdown()
        // Observers are removed last; dispatchObservers also returns early once closed.
        observers.clear()
    }

    /**
     * Merges the new root assignments into the remembered history, keeping unselected rows, stores
     * the result in memory and saves it only after a complete scan.
     */
    private fun rememberScopeAssignments(
        result: RootScopeResult.Success,
        modules: List<InstalledModule>,
        scanComplete: Boolean,
    ): List<ScopeAssignment> {
        // Missing or unreadable history starts from an empty list.
        val base =
            displayScopeAssignments
                ?: runCatching { scopeHistoryStore.read() }
                    .onFailure { AppLog.w("scope_history_read", "status=failed reason=${it.javaClass.simpleName}") }
                    .getOrDefault(emptyList())
        val merged =
            ScopeSelectionHistory.reconcile(
                previous = base,
                current = result.assignments,
                moduleStates = result.moduleStates,
                installedModulePackages = modules.mapTo(HashSet()) { module -> module.packageName },
                installedModulesComplete = scanComplete,
            )
        displayScopeAssignments = merged
        if (scanComplete) {
            saveScopeHistory(merged)
        }
        val selectedCount = result.assignments.size
        // Rows with scopeEnabled false are the remembered unselected scopes kept by the merge.
        val unselectedCount = merged.count { assignment -> assignment.scopeEnabled == false }
        AppLog.i(
            "scope_history_merge",
            "selected=$selectedCount unselected=$unselectedCount scan_complete=$scanComplete",
        )
        return merged
    }

    /**
     * save returns false or throws on failure; both are logged the same way.
     */
    private fun saveScopeHistory(assignments: List<ScopeAssignment>) {
        // A thrown error and a false result are both reported as a failed save.
        if (!runCatching { scopeHistoryStore.save(assignments) }.getOrDefault(false)) {
            AppLog.w("scope_history_save", "status=failed")
        }
    }

    private fun buildApps(
        assignments: List<ScopeAssignment>,
        modules: List<InstalledModule>,
    ): List<ScopedApp> = WorkPerformance.measure(WorkStage.SCOPE_INDEX) {
        buildAppsUnmeasured(assignments, modules)
    }

    /**
     * Labels are loaded once per distinct app package; a missing app keeps its package name as
     * label.
     */
    private fun buildAppsUnmeasured(
        assignments: List<ScopeAssignment>,
        modules: List<InstalledModule>,
    ): List<ScopedApp> {
        val packageManager = appContext.packageManager
        return ScopeIndex.build(
            assignments = assignments,
            installedModulePackages = modules.mapTo(LinkedHashSet()) { module -> module.packageName },
            appLabels =
                assignments.map { it.appPackageName }.distinct().associateWith { packageName ->
                    // Falls back to the package name when the label cannot be loaded.
                    runCatching {
                        val info =
                            WorkPerformance.measure(WorkStage.APP_LABEL, packageName = packageName) {
                                packageManager.getApplicationInfo(
                                    packageName,
                                    PackageManager.ApplicationInfoFlags.of(0L),
                                )
                            }
                        packageManager.getApplicationLabel(info).toString()
                    }.getOrDefault(packageName)
                },
            moduleLabels = modules.associate { module -> module.packageName to module.label },
        )
    }

    /**
     * Queues one background read of the stored lists; it returns at once after close, on shutdown,
     * or when a read is already queued.
     */
    fun restoreCachedLists() {
        if (closed) {
            return
        }
        if (background.isShutdown) {
            return
        }
        if (!listCacheReadQueued.compareAndSet(false, true)) {
            return
        }
        submitWork(background, WorkStage.CATALOG_PARSE) {
            // Taken before reading, so a revision written during the read is noticed in finally.
            val observedRevision = listStore.revision
            try {
                val stored = listStore.read()
                if (
                    stored == null ||
                    stored.revision <= appliedListRevision
                ) {
                    return@submitWork
                }
                // Applying lists mid-update could overwrite install state, so the restore is
                // deferred and retried when updates finish.
                if (singleUpdateInFlight || bulkUpdateInFlight || singleUpdates.selfReplacementStarted) {
                    deferredListRestore = true
                    return@submitWork
                }
                applyCachedLists(stored)
            } catch (exception: Exception) {
                AppLog.e(
                    "list_cache_restore_failed",
                    "reason=${exception::class.java.simpleName}",
                    exception,
                )
            } finally {
                // Cleared before the re-check so the recursive call can queue a new read.
                listCacheReadQueued.set(false)
                // Read again if the store changed while this read was running.
                if (listStore.revision > observedRevision && !singleUpdateInFlight && !bulkUpdateInFlight) {
                    restoreCachedLists()
                }
            }
        }
    }

    /**
     * Merges stored lists with in-memory data, rebuilds updates and apps from the result and
     * publishes them, then records the applied revision.
     */
    private fun applyCachedLists(stored: StoredModuleLists) {
        val current = snapshotCacheData(current())
        val storedData = stored.data
        // Only in-memory read times newer than the stored ones are kept.
        val merged =
            storedData.merge(
                    current.copy(
                        modulesReadAtMillis =
                            current.modulesReadAtMillis.takeIf {
                                // Example: stored scopes read at 1500 and in memory at 2000, so
                                // 2000 is passed on; an in-memory 1000 becomes 0.
                                it > storedData.modulesReadAtMillis
                            } ?: 0L,
                        scopesReadAtMillis =
                            current.scopesReadAtMillis.takeIf {
                                it > storedData.scopesReadAtMillis
                            } ?: 0L,
                        catalogReadAtMillis =
                            current.catalogReadAtMillis.takeIf {
                                it > storedData.catalogReadAtMillis
                            } ?: 0L,
                    ),
            )
        // Null means the merged data has no known assignment list, and the in-memory one is left
        // unchanged.
        val knownAssignments = merged.knownScopeAssignments()
        knownAssignments?.let { assignments ->
            displayScopeAssignments = assignments
        }
        val assignments = knownAssignments.orEmpty()
        val modules = merged.modules
        val updates =
            merged.catalog?.let { catalog -> updateRepository.joinOfficialCatalog(catalog, modules) } ?: emptyMap()
        val apps =
            ScopeIndex.build(
                assignments = assignments,
                installedModulePackages = modules.mapTo(HashSet()) { module -> module.packageName },
                appLabels = merged.appLabels,
                moduleLabels = modules.associate { module -> module.packageName to module.label },
            )
        // Custom overrides are applied again, so a save and restore keeps them.
        update { state -> buildCachedSnapshot(state, merged, updates, apps, modules) }
        // Discovery follows the restored catalog's preferred channel when there is one.
        merged.catalog?.preferredChannel?.let(discovery::setManagerChannel)
        appliedListRevision = stored.revision
        deferredListRestore = false
        AppLog.i(
            "list_cache_restored",
            "revision=${stored.revision} modules=${modules.size} updates=${updates.size}",
        )
    }

    /**
     * Unlike observe(), the observer is not called until the next dispatch.
     */
    fun addObserver(observer: Observer) {
        synchronized(lock) { observers += observer }
    }

    // Custom updates are kept only while their recorded version still matches the installed module.
    private fun buildCachedSnapshot(
        current: ScopeViewSnapshot,
        cache: CachedModuleLists,
        officialUpdates: Map<String, ModuleUpdate> = emptyMap(),
        apps: List<ScopedApp> = emptyList(),
        modules: List<InstalledModule>
    ): ScopeViewSnapshot {
        // Built from the restored modules so custom results are checked against restored versions.
        val installedVersions = modules.associate {
            it.packageName to VersionIdentity(it.versionCode, it.versionName)
        }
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
            customUpdates = compatibleUpdates,
            apps = apps,
            assignments = cache.assignments,
            scopeReadAtMillis = cache.scopesReadAtMillis.takeIf { it > 0L },
            scopeModuleStates = cache.moduleStates,
            moduleCatalog = cache.catalog,
            moduleCatalogSource = cache.catalogSource,
            moduleCatalogModifiedAtMillis = cache.catalogReadAtMillis.takeIf { it > 0L },
            moduleCatalogChannel = cache.catalog?.preferredChannel,
            moduleCatalogNetworkFailed = cache.catalogNetworkFailed,
            moduleCatalogDefaultChannel = cache.catalogChannelDefaulted,
            moduleCatalogReadStatus = when {
                // A running catalog refresh stays shown as READING even though a cache restore
                // just ran.
                moduleCatalogReadInFlight.get() -> ModuleCatalogReadStatus.READING
                cache.catalog == null -> ModuleCatalogReadStatus.NEVER_READ
                else -> ModuleCatalogReadStatus.SUCCESS
            },
            moduleCatalogDetailFailures = cache.catalogDetailFailures,
            updates = applyCustomOverrides(
                officialUpdates,
                compatibleUpdates,
                current.customUpdateVersions,
                installedVersions
            ),
            listCacheLoaded = true,
            listCacheAtMillis = maxOf(
                cache.modulesReadAtMillis,
                maxOf(cache.scopesReadAtMillis, cache.catalogReadAtMillis)
            ).takeIf { it > 0L }
        )
    }

    /**
     * Converts the snapshot to the stored form; modules count as complete only after a finished,
     * non-failed scan, and missing times become 0.
     */
    private fun snapshotCacheData(value: ScopeViewSnapshot): CachedModuleLists = CachedModuleLists(
        modules = value.modules,
        modulesReadAtMillis = value.moduleScanAtMillis ?: 0L,
        modulesComplete = value.moduleScanAtMillis != null &&
            !value.moduleScanning &&
            !value.moduleScanFailed,
        assignments = value.assignments,
        displayAssignments = displayScopeAssignments,
        moduleStates = value.scopeModuleStates,
        scopesReadAtMillis = value.scopeReadAtMillis ?: 0L,
        appLabels = value.apps.associate { it.packageName to it.label },
        catalog = value.moduleCatalog,
        catalogReadAtMillis = value.moduleCatalogModifiedAtMillis ?: 0L,
        catalogSource = value.moduleCatalogSource,
        catalogNetworkFailed = value.moduleCatalogNetworkFailed,
        catalogDetailFailures = value.moduleCatalogDetailFailures,
        catalogChannelDefaulted = value.moduleCatalogDefaultChannel
    )

    /**
     * Writes the current lists and marks the cache as loaded. The queued restore then reads the
     * store back and applies its newest revision through applyCachedLists.
     */
    private fun persistLists() {
        if (closed) {
            return
        }
        val current = current()
        try {
            val cacheData = snapshotCacheData(current)
            listStore.write(cacheData)
            update {
                it.copy(
                    listCacheLoaded = true,
                    listCacheAtMillis = maxOf(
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

    /**
     * Runs only when idle and the setting is on; a result updates the shown cache usage and last
     * result.
     */
    private fun scheduleAutomaticCleanup() {
        if (closed || singleUpdateInFlight || bulkUpdateInFlight || cacheExecutor.isShutdown) {
            return
        }
        if (!AutomaticApkCleanup(appContext).enabled) {
            return
        }
        submitWork(cacheExecutor, WorkStage.APK_CACHE_CLEAN) {
            AutomaticApkCleanup(appContext).run()?.let { result ->
                update { current ->
                    current.copy(
                        apkCacheUsage = result.usage ?: current.apkCacheUsage,
                        apkCacheResult = result
                    )
                }
            }
        }
    }

    /**
     * Rescans one package, records it in the stored lists and applies them. Errors are logged and
     * returned as a failed Result, so callers act only through onSuccess.
     */
    private fun reconcileInstalledPackage(packageName: String): Result<InstalledModule?> = WorkPerformance.measure(
        stage = WorkStage.INSTALL_RECONCILE,
        packageName = packageName
    ) {
        runCatching {
            val module = moduleScanner.scanPackage(packageName)
            val cacheData = listStore.observeModule(
                packageName = packageName,
                module = module,
                atMillis = System.currentTimeMillis(),
                fallback = snapshotCacheData(current())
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
     * Every change is applied under lock, but at most one dispatch is posted to the main
     * thread at a time. Later changes before it runs only bump the counter and replace the
     * captured operation, so observers see the newest snapshot once.
     */
    private fun update(transform: (ScopeViewSnapshot) -> ScopeViewSnapshot) {
        val shouldPost = synchronized(lock) {
            // The transform runs while lock is held, so every change is applied to the newest
            // snapshot in order.
            snapshot = transform(snapshot)
            if (!closed) {
                // After each change the protected set is refreshed with prepared and pending APK
                // files; after close it is not set again, so close's removal is kept.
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

    /**
     * Carries what dispatchObservers copied under lock for delivery outside it.
     */
    private data class ObserverDelivery(
        val snapshot: ScopeViewSnapshot,
        val operation: OperationContextToken?,
        val queuedAtNs: Long,
        val changes: Int
    )

    /**
     * Lets performAssetInstall handle updates of installed modules and fresh discovery installs
     * alike; installedModule is null for the latter.
     */
    private data class InstallSubject(
        val packageName: String,
        val label: String,
        val installedModule: InstalledModule?
    )

    /**
     * Preference file name and the three flag keys kept in it.
     */
    private companion object {
        const val READ_PREFERENCES = "scope_read_status"
        const val KEY_READ_SUCCESSFULLY = "scope_read_succeeded_once"
        const val KEY_CATALOG_READ_SUCCESSFULLY = "catalog_read_succeeded_once"
        private const val KEY_ROOT_SCAN_GRANTED = "root_scan_granted"
    }

}

/**
 * Custom updates carry their notes, so they are ready without a fetch; missing notes become empty
 * text. Official updates return null and are fetched by loadReleaseNotes.
 */
fun suppliedReleaseNotes(update: ModuleUpdate): ReleaseNotesState? =
    update.customRepository?.let { source ->
        ReleaseNotesState(
            tag = update.releaseTag,
            status = ReleaseNotesStatus.READY,
            text = update.releaseNotes.orEmpty(),
            customRepository = source,
        )
    }

/**
 * Cached notes take part in the key only when they match the update, so stale notes never count.
 */
fun releaseNotesRenderKey(
    update: ModuleUpdate,
    cached: ReleaseNotesState?,
): ReleaseNotesRenderKey =
    ReleaseNotesRenderKey(
        tag = update.releaseTag,
        source = update.customRepository,
        cached = cached?.takeIf { it.matches(update) },
        supplied = update.releaseNotes,
    )

/**
 * Drops custom results and updates whose source no longer matches the configured sources. Official
 * entries are put back for those packages where available, and cached failures and APKs are
 * cleared for packages nobody is working on.
 */
internal fun ScopeViewSnapshot.invalidateCustomSources(
    sources: Map<String, GitHubRepository>,
    official: Map<String, ModuleUpdate>,
): ScopeViewSnapshot {
    val invalidCustomPackages = customUpdates
        .filterNot { (_, update) -> update.matchesCustomSource(sources) }
        .keys
    val invalidPackages = updates
        .filterNot { (_, update) -> update.matchesCustomSource(sources) }
        .keys
    // Packages with an update, reinstall or external install in progress keep their state.
    val controlled = invalidPackages - updatingPackages - moduleReinstall?.pendingPackages.orEmpty() -
        listOfNotNull(externalInstallingPackage).toSet()
    return copy(
        customUpdates = customUpdates - invalidCustomPackages,
        customUpdateVersions = customUpdateVersions - invalidCustomPackages,
        updates = updates - invalidPackages + official.filterKeys(invalidPackages::contains),
        releaseNotes = releaseNotes.filter { (packageName, notes) ->
            notes.customRepository == null || sources[packageName] == notes.customRepository
        },
        rootInstallFailures = rootInstallFailures - controlled,
        preparedApks = preparedApks - controlled,
        downloadErrors = downloadErrors - controlled,
        downloadFailureDetails = downloadFailureDetails - controlled,
    )
}

/**
 * Clears the package's prepared APK and errors only when the installed version equals the APK's
 * and the prepared entry is this same APK; otherwise the snapshot is returned unchanged.
 */
internal fun ScopeViewSnapshot.confirmSystemInstall(
    apk: VerifiedApk,
    installed: VersionIdentity?,
): ScopeViewSnapshot =
    if (
        installed == null ||
        !ReleaseVersionPolicy.sameVersion(installed, VersionIdentity(apk.versionCode, apk.versionName)) ||
        preparedApks[apk.packageName] != apk
    ) {
        this
    } else {
        val packageName = apk.packageName
        copy(
            preparedApks = preparedApks - packageName,
            rootInstallFailures = rootInstallFailures - packageName,
            rootInstallCleanupWarnings = rootInstallCleanupWarnings - packageName,
            downloadErrors = downloadErrors - packageName,
            downloadFailureDetails = downloadFailureDetails - packageName,
        )
    }

/**
 * Example: a running batch shows the button with 0 available; idle with 2 available shows it; idle
 * with 0 hides it.
 */
fun shouldShowBulkUpdateButton(
    bulkRunning: Boolean,
    availableCount: Int,
): Boolean = bulkRunning || availableCount > 0
