package io.github.rennetor.scopeview

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import io.github.rennetor.scopeview.data.ActiveApkFiles
import io.github.rennetor.scopeview.data.ApkCacheCleanResult
import io.github.rennetor.scopeview.data.ApkCacheUsage
import io.github.rennetor.scopeview.data.CachedApkIdentity
import io.github.rennetor.scopeview.data.ListSnapshotStore
import io.github.rennetor.scopeview.data.ModuleUpdateRepository
import io.github.rennetor.scopeview.data.RootScopeResult
import io.github.rennetor.scopeview.data.ScopeHistoryStore
import io.github.rennetor.scopeview.data.StoredModuleLists
import io.github.rennetor.scopeview.data.VerifiedApkDownloader
import io.github.rennetor.scopeview.data.knownScopeAssignments
import io.github.rennetor.scopeview.data.merge
import io.github.rennetor.scopeview.domain.InstalledModule
import io.github.rennetor.scopeview.domain.ScopeAssignment
import io.github.rennetor.scopeview.domain.ScopeIndex
import io.github.rennetor.scopeview.domain.ScopeSelectionHistory
import io.github.rennetor.scopeview.domain.ScopedApp
import io.github.rennetor.scopeview.domain.SingleUpdateCoordinator
import io.github.rennetor.scopeview.domain.VersionIdentity
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class ScopeViewState(context: Context) {
    private val appContext = context.applicationContext
    private val updateRepository = ModuleUpdateRepository(appContext)
    private val singleUpdates = SingleUpdateCoordinator(
        currentCheckId = { current().checkId },
        onStart = { update { snapshot -> snapshot.copy(selectedPackage = snapshot.selectedPackage) } },
        onFinish = { update { snapshot -> snapshot.copy(selectedPackage = snapshot.selectedPackage) } },
    )
    /**
     * Returns null when the package is not installed.
     */
    private fun installedIdentity(packageName: String): VersionIdentity? =
        try {
            val packageInfo =
                appContext.packageManager.getPackageInfo(
                    packageName,
                    PackageManager.PackageInfoFlags.of(0L),
                )
            VersionIdentity(packageInfo.longVersionCode, packageInfo.versionName)
        } catch (exception: PackageManager.NameNotFoundException) {
            null
        }

    /**
     * Returns null when the file cannot be parsed as a package archive.
     */
    private fun archiveIdentity(file: File): CachedApkIdentity? {
        val archive =
            appContext.packageManager.getPackageArchiveInfo(
                file.path,
                PackageManager.PackageInfoFlags.of(0L),
            ) ?: return null
        return CachedApkIdentity(
            packageName = archive.packageName,
            identity =
                VersionIdentity(
                    versionCode = archive.longVersionCode,
                    versionName = archive.versionName,
                ),
        )
    }

    private val listStore = ListSnapshotStore(appContext)
    private val scopeHistoryStore = ScopeHistoryStore(appContext)
    @Volatile
    private var displayScopeAssignments: List<ScopeAssignment>? = null
    private val listCacheReadQueued = AtomicBoolean(false)
    @Volatile
    private var appliedListRevision = 0L
    @Volatile
    private var deferredListRestore = false
    private val cacheFilesOwner = Any()
    private val downloaders = ConcurrentHashMap<String, VerifiedApkDownloader>()
    private val downloadExecutor = Executors.newCachedThreadPool()

    private val listCacheListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == ListSnapshotStore.KEY_REVISION && !closed) {
                restoreCachedLists()
            }
        }
    @Volatile
    private var bulkUpdateInFlight = false
    @Volatile
    private var closed = false

    /**
     * Keeps the previous usage when the result carries none, and clears both progress flags.
     */
    private fun withCleanResult(
        result: ApkCacheCleanResult,
        current: ScopeViewSnapshot,
    ): ScopeViewSnapshot =
        current.copy(
            apkCacheUsage = result.usage ?: current.apkCacheUsage,
            apkCacheInProgress = false,
            apkCacheCleanInProgress = false,
            apkCacheStatus = result,
        )

    /**
     * Only the general progress flag is cleared; a clean in progress stays marked.
     */
    private fun withUsage(
        usage: ApkCacheUsage,
        current: ScopeViewSnapshot,
    ): ScopeViewSnapshot =
        current.copy(
            apkCacheUsage = usage,
            apkCacheInProgress = false,
        )

    private fun withApkCacheFailed(current: ScopeViewSnapshot): ScopeViewSnapshot =
        current.copy(
            apkCacheInProgress = false,
            apkCacheCleanInProgress = false,
            apkCacheFailed = true,
        )

    private fun withApkCacheFailedOnce(current: ScopeViewSnapshot): ScopeViewSnapshot =
        current.copy(
            apkCacheInProgress = false,
            apkCacheCleanInProgress = false,
            apkCacheFailed = true,
        )

    private val cacheExecutor = Executors.newSingleThreadExecutor()
    private val apkDownloader = VerifiedApkDownloader()
    private val discovery = DiscoveryState(appContext)
    private val background = Executors.newSingleThreadExecutor()
    private val batchExecutor = Executors.newSingleThreadExecutor()
    private val observers = CopyOnWriteArraySet<Observer>()
    private val bulkCancelRequested = AtomicBoolean(false)

    /**
     * Current state is read and logged before any teardown, so the log shows what was still
     * running at close.
     */
    fun close() {
        var bulkRunning = current().bulkProgress?.isRunning == true
        var activeDownloads = current().downloadProgress.size
        var activeInstall = current().installingPackage ?: "none"
        AppLog.i("state_close", "bulk_running=$bulkRunning downloads=$activeDownloads installing=$activeInstall")
        // Set first so the preference listener and restoreCachedLists stop queuing new reads while
        // the rest shuts down.
        closed = true
        moduleReinstaller.close()
        listStore.unregisterListener(listCacheListener)
        ActiveApkFiles.remove(cacheFilesOwner)
        singleUpdates.close()
        for (downloader in downloaders.values) {
            downloader.cancel()
        }
        downloadExecutor.shutdown()
        // Running bulk work sees this flag; batchExecutor below uses shutdown rather than
        // shutdownNow, so its current task can finish after seeing the cancel.
        bulkCancelRequested.set(true)
        apkDownloader.cancel()
        discovery.close()
        background.shutdownNow()
        cacheExecutor.shutdownNow()
        batchExecutor.shutdown()
        observers.clear()
    }

    private fun rememberScopeAssignments(
        result: RootScopeResult.Success,
        modules: List<InstalledModule>,
        scanComplete: Boolean,
    ): List<ScopeAssignment> {
        // In-memory assignments take priority. The history store is read only when none are held,
        // and a failed read is logged and treated as empty.
        val base =
            displayScopeAssignments
                ?: runCatching { scopeHistoryStore.read() }
                    .onFailure { AppLog.w("scope_history_read", "status=failed reason=${it.javaClass.simpleName}") }
                    .getOrDefault(emptyList())
        val merged =
            ScopeSelectionHistory.reconcile(
                existing = base,
                freshAssignments = result.assignments,
                freshModuleStates = result.moduleStates,
                installedModulePackages = modules.mapTo(HashSet()) { module -> module.packageName },
                scanComplete = scanComplete,
            )
        displayScopeAssignments = merged
        // Only a complete scan is written to the store. Partial results stay in memory only.
        if (scanComplete) {
            saveScopeHistory(merged)
        }
        val freshCount = result.assignments.size
        // Counts only assignments explicitly set to false; null is not counted.
        val historyCount = merged.count { assignment -> assignment.scopeEnabled == false }
        AppLog.i(
            "scope_history_merge",
            "selected=$freshCount unselected=$historyCount scan_complete=$scanComplete",
        )
        return merged
    }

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
                            WorkPerformance.measure(WorkStage.APP_LABEL, detail = packageName) {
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

    fun restoreCachedLists() {
        if (closed) {
            return
        }
        val background = background
        // Checked before queuing so no work is submitted to a stopped executor.
        if (background.isShutdown) {
            return
        }
        // At most one read is queued at a time. Calls made while one is pending return here, and
        // the recheck in finally picks up any change they were reporting.
        if (!listCacheReadQueued.compareAndSet(false, true)) {
            return
        }
        submitWork(background, WorkStage.CATALOG_PARSE) {
            // The revision is captured before the read so that a write landing during the read is
            // noticed in finally.
            val observedRevision = listStore.getRevision()
            try {
                val stored = listStore.read()
                if (
                    stored == null ||
                    stored.revision <= appliedListRevision
                ) {
                    return@submitWork
                }
                // While an update is running the restore is only flagged, not applied. The flag is
                // cleared only by a later successful apply.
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
                // Cleared before the recheck so the nested restoreCachedLists call can pass the
                // compareAndSet.
                listCacheReadQueued.set(false)
                // Read again if the store changed while this read was running.
                if (listStore.getRevision() > observedRevision && !singleUpdateInFlight && !bulkUpdateInFlight) {
                    restoreCachedLists()
                }
            }
        }
    }

    private fun applyCachedLists(stored: StoredModuleLists) {
        val current = snapshotCacheData(current())
        val storedData = stored.data
        // Only in-memory read times newer than the stored ones are kept.
        val merged =
            merge(
                stored = storedData,
                memory =
                    current.copy(
                        modulesReadAtMillis =
                            current.modulesReadAtMillis.takeIf {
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
        val knownAssignments = knownScopeAssignments(merged)
        // A null result keeps the previous display assignments, although apps below are still
        // built from an empty list.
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
        update { state ->
            state.copy(
                modules = modules,
                moduleLabels = merged.moduleLabels,
                availableUpdates = updates,
                apps = apps,
            )
        }
        // Recorded only after the state update, so a throw before this point leaves the revision
        // unapplied and a later notification retries it.
        appliedListRevision = stored.revision
        deferredListRestore = false
        AppLog.i(
            "list_cache_restored",
            "revision=${stored.revision} modules=${modules.size} updates=${updates.size}",
        )
    }

    private companion object
}
