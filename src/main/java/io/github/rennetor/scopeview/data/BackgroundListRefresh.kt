/*
 * Rebuilds the cached module, scope and update-catalog lists in the background and reports which
 * installed modules have updates. run() goes through fixed stages: it scans installed modules
 * (through root when the saved grant allows), saves them, reads and reconciles scopes under root,
 * then fetches the discovery catalog and hands everything to BackgroundUpdateCheck. Each
 * ListSnapshotStore write returns the data that later stages continue from. Checks for
 * cancellation between stages stop the whole run with InterruptedIOException.
 */
package io.github.rennetor.scopeview.data

import android.content.Context
import io.github.rennetor.scopeview.AppLog
import io.github.rennetor.scopeview.WorkPerformance
import io.github.rennetor.scopeview.WorkStage
import io.github.rennetor.scopeview.domain.InstalledModule
import io.github.rennetor.scopeview.domain.ReleaseChannel
import io.github.rennetor.scopeview.domain.ScopeSelectionHistory
import io.github.rennetor.scopeview.domain.UpdateState
import java.io.IOException
import java.io.InterruptedIOException
import java.net.URL
import java.net.URLConnection
import org.json.JSONException

/**
 * openConnection is passed to ModuleUpdateRepository for network requests, and cancelled is polled
 * both by active() and by the discovery fetch.
 */
class BackgroundListRefresh(context: Context, private val openConnection: (URL) -> URLConnection, private val cancelled: () -> Boolean) {
    /**
     * Only the application context is kept, so the stores and repositories built from it never
     * hold a shorter-lived context.
     */
    private val context = context.applicationContext
    private val snapshots = ListSnapshotStore(this.context)
    private val reminders = BackgroundUpdateStore(this.context)

    @Throws(InterruptedIOException::class)
    private fun active() {
        // Throwing rather than returning lets any stage stop run() at once; callers see it as an
        // IOException.
        if (cancelled() || Thread.currentThread().isInterrupted) throw InterruptedIOException("Check stopped")
    }

    @Throws(IOException::class, JSONException::class)
    fun run(): BackgroundUpdateResult? {
        active(); val cached = snapshots.read()
        if (cached == null || cached.data == null) CachedModuleLists()
        val reminder = reminders.catalog(); val preferredChannel = reminder?.preferredChannel ?: ReleaseChannel.STABLE
        val status = context.getSharedPreferences("scope_read_status", android.content.Context.MODE_PRIVATE)
        var rootGranted = status.getBoolean("root_scan_granted", false)
        // attemptTime is taken before scanning, so the stored read time marks when the scan
        // started.
        val attemptTime = System.currentTimeMillis(); var modules = emptyList<InstalledModule>(); var modulesComplete = false
        if (rootGranted) {
            val root = RootInstalledModuleRepository(context).scan()
            active()
            // On failure the result's granted value replaces the saved flag, so a revoked grant
            // also skips the scope and root-catalog stages below and sends later runs straight to
            // the ordinary scan.
            when (root) {
                // A partial root scan is merged with the ordinary scan; root entries win per package.
                is RootModuleScanResult.Success -> { modules = if (root.complete) root.modules else (runOrdinaryScan() + root.modules).associateBy { it.packageName }.values.toList(); modulesComplete = root.complete }
                is RootModuleScanResult.Failure -> { rootGranted = root.granted; status.edit().putBoolean("root_scan_granted", rootGranted).apply(); AppLog.w("background_root_scan_failed", "reason=${root.reason}"); modules = runOrdinaryScan() }
            }
        } else modules = runOrdinaryScan()
        active()
        // modulesComplete stays false unless a complete root scan succeeded.
        var current = snapshots.write(CachedModuleLists(modules = modules, modulesReadAtMillis = attemptTime, modulesComplete = modulesComplete)).data
        val moduleList = current.modules
        if (rootGranted) {
            val scopeAttemptAt = System.currentTimeMillis()
            when (val scopes = WorkPerformance.measure(WorkStage.SCOPE_READ) { RootScopeRepository(context).readScopes() }) {
                is RootScopeResult.Success -> {
                    active()
                    // History comes from the snapshot first, then ScopeHistoryStore; if that read
                    // throws, the cached display assignments, or else the raw assignments, stand
                    // in.
                    val knownHistory = current.knownScopeAssignments() ?: runCatching { ScopeHistoryStore(context).read() }.onFailure {
                        AppLog.w("background_scope_history_failed", "reason=${it.javaClass.simpleName}")
                    }.getOrElse { current.displayAssignments ?: current.assignments }
                    val displayAssignments = ScopeSelectionHistory.reconcile(knownHistory, scopes.assignments, scopes.moduleStates, moduleList.mapTo(HashSet()) { it.packageName }, current.modulesComplete)
                    val packages = displayAssignments.map { it.appPackageName }.distinct()
                    // Labels fall back to the snapshot's cached label, then to the package name,
                    // so an app that can't be found and has no cached label shows as its package
                    // name.
                    val labels = packages.associateWith { packageName -> runCatching { context.packageManager.getApplicationLabel(context.packageManager.getApplicationInfo(packageName, 0)).toString() }.getOrElse { current.appLabels[packageName] ?: packageName } }
                    current = snapshots.write(CachedModuleLists(assignments = scopes.assignments, displayAssignments = displayAssignments, moduleStates = scopes.moduleStates, appLabels = labels, scopesReadAtMillis = scopeAttemptAt)).data
                }
                is RootScopeResult.Failure -> AppLog.w("background_scope_read_failed", "reason=${scopes.reason}")
            }
        }
        active(); val rootCatalog = if (rootGranted) RootModuleCatalogRepository().readCatalog() else null; active()
        // A successful root catalog stores its base URL in RepositorySourceStore, which the
        // repository then reads back as its official source.
        val catalogSource = RepositorySourceStore(context); val successfulCatalog = rootCatalog as? RootModuleCatalogResult.Success; val catalogSourceResolved = successfulCatalog != null; successfulCatalog?.let { catalogSource.baseUrl = it.repositoryBaseUrl }
        // Channel order: root catalog, then the snapshot catalog's preferred channel, then the
        // saved reminder's, then STABLE. The attempt is recorded before fetching, so it counts
        // even if the fetch fails.
        val repository = ModuleUpdateRepository(openConnection); repository.setOfficialSource(catalogSource.baseUrl); val channel = successfulCatalog?.releaseChannel ?: current.catalog?.preferredChannel ?: preferredChannel; val discoveryAttemptAt = System.currentTimeMillis(); reminders.recordCatalogAttempt(discoveryAttemptAt)
        // An empty catalog makes require throw; runCatching turns that, or any parse error, into a
        // logged warning and a null discovery catalog, and first-seen data is then not stored.
        val discoveryCatalogBody = repository.fetchDiscoveryCatalogBody(cancelled); active(); val discoveryCatalog = discoveryCatalogBody?.let { body -> runCatching {
            val discoveries = DiscoveryParser.parseCatalog(body); require(discoveries.isNotEmpty())
            val discoveryStore = DiscoveryStore(context); discoveryStore.reconcileFirstSeen(discoveries.map { it.packageName }, System.currentTimeMillis()); discoveryStore.writeCatalog(body, System.currentTimeMillis()); repository.parseOfficialCatalog(body, channel)
        }.onFailure { AppLog.w("background_discovery_failed", "reason=${it.javaClass.simpleName}") }.getOrNull() }
        // The starting catalog comes from the snapshot, then the root catalog's JSON parsed for
        // the channel, then the background store.
        val cachedCatalog = current.catalog ?: successfulCatalog?.json?.let { json -> runCatching { repository.parseOfficialCatalog(json, channel) }.getOrNull() } ?: reminders.catalog()
        val result = BackgroundUpdateCheck.run(moduleList, cachedCatalog?.copy(preferredChannel = channel), { discoveryCatalog }, repository::refreshOfficialDetails, repository::joinOfficialCatalog)
        // A null check result or a failed save ends the run with null before any catalog is
        // written to the snapshot.
        active(); if (result == null) return null; if (!reminders.saveCatalog(result.catalog, moduleList, true, preferredChannel)) return null
        // An incomplete check is stored as one detail failure, and catalogChannelDefaulted is set
        // whenever no root catalog succeeded.
        current = snapshots.write(CachedModuleLists(catalog = result.catalog, catalogReadAtMillis = discoveryAttemptAt, catalogSource = "background_official_details", catalogNetworkFailed = result.incomplete, catalogDetailFailures = if (result.incomplete) 1 else 0, catalogChannelDefaulted = !catalogSourceResolved)).data
        // Updates are joined against the snapshot's module list, not the local one.
        val finalCatalog = current.catalog ?: result.catalog; val joined = repository.joinOfficialCatalog(finalCatalog, current.modules)
        val updates = current.modules.filter { joined[it.packageName]?.state == UpdateState.UPDATE_AVAILABLE }
        // The result is incomplete if the check was, or if the module list wasn't fully read.
        val finalResult = BackgroundUpdateResult(finalCatalog, updates, result.incomplete || !current.modulesComplete)
        // Ignored packages stay in pendingModules and the log but leave the recorded count; for
        // example, 3 updates with 1 ignored records 2.
        val ignored = IgnoredUpdatesStore(context).load(); val pendingCount = finalResult.pendingModules.count { it.packageName !in ignored }; reminders.recordCheck(pendingCount, finalResult.incomplete)
        AppLog.i("background_lists_refreshed", "modules=${current.modules.size} scopes=${current.assignments.size} updates=${finalResult.pendingModules.size} incomplete=${finalResult.incomplete}")
        return finalResult
    }

    /**
     * If the scanner throws, the run gets an empty list and keeps going; the scan is timed under
     * MODULE_SCAN.
     */
    private fun runOrdinaryScan() = WorkPerformance.measure(WorkStage.MODULE_SCAN) { runCatching { InstalledModuleScanner(context).scan() }.onFailure { AppLog.w("background_list_scan_partial", "reason=${it.javaClass.simpleName}") }.getOrDefault(emptyList()) }
}
