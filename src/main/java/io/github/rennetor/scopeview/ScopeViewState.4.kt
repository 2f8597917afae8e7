package io.github.rennetor.scopeview

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import io.github.rennetor.scopeview.data.InstalledModuleScanner
import io.github.rennetor.scopeview.data.ModuleUpdateRepository
import io.github.rennetor.scopeview.data.RootBootRestore
import io.github.rennetor.scopeview.data.RootInstalledModuleRepository
import io.github.rennetor.scopeview.data.RootModuleScanResult
import io.github.rennetor.scopeview.data.ScopeHistoryStore
import io.github.rennetor.scopeview.domain.ForegroundRefreshCooldown
import io.github.rennetor.scopeview.domain.InstalledModule
import io.github.rennetor.scopeview.domain.ReleaseVersionPolicy
import io.github.rennetor.scopeview.domain.ScopeAssignment
import io.github.rennetor.scopeview.domain.VersionIdentity
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean

class ScopeViewState private constructor(
    context: Context,
    private val moduleScanner: InstalledModuleScanner,
    private val rootModuleScanner: RootInstalledModuleRepository,
    private val readPreferences: SharedPreferences,
    private val scopeHistoryStore: ScopeHistoryStore,
    private val updateRepository: ModuleUpdateRepository,
    private val background: ExecutorService,
    private val foregroundRefreshCooldown: ForegroundRefreshCooldown,
) {
    private val appContext = context.applicationContext
    private val pendingRootRequest = AtomicBoolean(false)

    @Volatile
    private var displayScopeAssignments: List<ScopeAssignment>? = null

    private companion object {
        private const val KEY_ROOT_SCAN_GRANTED = "root_scan_granted"
    }

    private fun scanModulesInOperationTask(startedAt: Long) {
        try {
            val scanResult = scanInstalledModules()
            applyScannedModules(scanResult.first, scanResult.second)
            // An incomplete scan leaves moduleScanning untouched in applyScannedModules, so it is
            // cleared here.
            if (!scanResult.second) {
                update { it.copy(moduleScanning = false, moduleScanIncomplete = true) }
            }
            AppLog.i("module_scan_end", "status=success module_count=${scanResult.first.size} complete=${scanResult.second} elapsed_ms=${SystemClock.elapsedRealtime() - startedAt}")
        } catch (error: Exception) {
            AppLog.e("module_scan_end", "status=failure reason=${error.javaClass.simpleName} elapsed_ms=${SystemClock.elapsedRealtime() - startedAt}", error)
            update { it.copy(moduleScanning = false, moduleScanIncomplete = true) }
        } finally {
            // Runs on success and failure alike, so the cooldown always sees the operation end.
            foregroundRefreshCooldown.finishOperation(SystemClock.elapsedRealtime())
            // Reruns only when a root request arrived while this scan ran, and never after the
            // executor has shut down.
            if (pendingRootRequest.get() && !background.isShutdown) scanModulesInOperation()
        }
    }

    private fun scanInstalledModules(): Pair<List<InstalledModule>, Boolean> {
        // getAndSet consumes the pending root request, so one request drives exactly one root
        // attempt; a request arriving during the scan is picked up by the rerun in the finally
        // block.
        val explicitRootRequest = pendingRootRequest.getAndSet(false)
        // Skips root when it already failed, or when it was never granted and no root connection
        // exists; an explicit request always tries root.
        if (!explicitRootRequest && (current().rootAccess == RootAccessState.FAILED || !readPreferences.getBoolean(KEY_ROOT_SCAN_GRANTED, false) && !current().rootConnected)) {
            val modules = moduleScanner.scan()
            if (current().rootAccess == RootAccessState.FAILED) {
                // After a root failure the ordinary scan may miss modules, so it is merged over
                // the known list (later entries win) and reported as incomplete, which keeps
                // existing scope rows.
                return (current().modules + modules).associateBy { it.packageName }.values.toList() to false
            }
            return modules to true
        }
        var ordinaryFallbackFailed = false
        // Failure here yields an empty list instead of aborting; the flag only feeds the log line.
        fun ordinaryFallback(): List<InstalledModule> = try {
            moduleScanner.scan()
        } catch (error: Exception) {
            ordinaryFallbackFailed = true
            emptyList()
        }
        update { it.copy(rootAccess = RootAccessState.REQUESTING) }
        return when (val rootResult = rootModuleScanner.scan()) {
            is RootModuleScanResult.Success -> {
                readPreferences.edit().putBoolean(KEY_ROOT_SCAN_GRANTED, true).apply()
                RootBootRestore.sync(appContext, conditionallyEnabled = true)
                // A partial root read is merged with the ordinary scan and the modules already known.
                val fallbackModules = if (rootResult.complete) rootResult.modules else current().modules + ordinaryFallback() + rootResult.modules
                // associateBy keeps the last entry per package, so root results override the
                // ordinary scan and known modules in the partial case.
                val modules = fallbackModules.associateBy { it.packageName }.values
                    .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { module: InstalledModule -> module.packageName }.thenBy { it.packageName })
                update {
                    it.copy(
                        rootAccess = RootAccessState.GRANTED,
                        rootInstallPermissionMissing = false,
                        actionResult = if (rootResult.complete) "root" else "root_partial",
                    )
                }
                AppLog.i("root_module_scan_result", "status=success modules=${rootResult.modules.size} packages=${rootResult.packagesSeen} complete=${rootResult.complete} ordinary_fallback=${!rootResult.complete} ordinary_failed=$ordinaryFallbackFailed")
                if (explicitRootRequest) {
                    startRootRead(true, "root_access_granted")
                }
                modules to rootResult.complete
            }
            is RootModuleScanResult.Failure -> {
                // Storing a denied grant as false stops later scans from trying root unless a
                // connection exists or root is requested explicitly.
                readPreferences.edit().putBoolean(KEY_ROOT_SCAN_GRANTED, rootResult.granted).apply()
                if (rootResult.granted) {
                    RootBootRestore.sync(appContext, conditionallyEnabled = true)
                }
                update {
                    it.copy(
                        rootAccess = if (rootResult.granted) RootAccessState.GRANTED else RootAccessState.FAILED,
                        rootInstallPermissionMissing = rootResult.suMissing,
                        actionResult = "package_manager_root_failed",
                    )
                }
                // Merged with known modules and reported incomplete, so stale-module pruning is
                // skipped.
                val fallbackModules = ordinaryFallback()
                AppLog.w("root_module_scan_result", "status=failed reason=${rootResult.reason} ordinary_failed=$ordinaryFallbackFailed")
                (current().modules + fallbackModules).associateBy { it.packageName }.values.toList() to false
            }
        }
    }

    private fun applyScannedModules(modules: List<InstalledModule>, fullScanCompleted: Boolean = true) {
        // After a full scan, drop scope rows whose module is no longer installed.
        if (fullScanCompleted) {
            val liveSnapshot = displayScopeAssignments
            // If the history cannot be read, no pruning happens this round.
            val rootSnapshot = liveSnapshot ?: runCatching { scopeHistoryStore.read() }
                .onFailure { AppLog.w("scope_history_read", "status=failed reason=${it.javaClass.simpleName}") }
                .getOrNull()
            if (rootSnapshot != null) {
                val currentModulePackages = modules.mapTo(linkedSetOf()) { it.packageName }
                val boundedSnapshot = rootSnapshot.filter { it.modulePackageName in currentModulePackages }
                // A null display list stays null; only an existing one is replaced.
                if (displayScopeAssignments != null) {
                    displayScopeAssignments = boundedSnapshot
                }
                // Writes history only when rows were actually removed.
                if (boundedSnapshot.size != rootSnapshot.size) saveScopeHistory(boundedSnapshot)
            }
        }
        val mergedApps = buildApps((displayScopeAssignments ?: current().assignments), modules)
        update { snapshot ->
            val previousVersions = snapshot.modules.associate { it.packageName to VersionIdentity(it.versionCode, it.versionName) }
            val currentVersions = modules.associate { it.packageName to VersionIdentity(it.versionCode, it.versionName) }
            val customUpdates = snapshot.customUpdates.filterKeys { sameVersion(snapshot.customUpdateVersions[it], currentVersions[it]) }
            // Without a catalog, keep only updates whose installed version did not change.
            val officialUpdates = snapshot.moduleCatalog?.let { catalog ->
                WorkPerformance.measure(WorkStage.CATALOG_JOIN) { updateRepository.joinOfficialCatalog(catalog, modules) }
            } ?: snapshot.updates.filterKeys { sameVersion(previousVersions[it], currentVersions[it]) }
            val updates = applyCustomOverrides(officialUpdates, customUpdates, snapshot.customUpdateVersions, currentVersions)
            // Per-package records survive only while they still match the installed version;
            // prepared APKs survive only while newer than the installed one, so uninstalled
            // modules drop out.
            snapshot.copy(
                apps = mergedApps,
                modules = modules,
                updates = updates,
                moduleScanning = if (fullScanCompleted) false else snapshot.moduleScanning,
                modulesUpdatedAt = System.currentTimeMillis(),
                customUpdates = customUpdates,
                customUpdateVersions = snapshot.customUpdateVersions.filterKeys(customUpdates::containsKey),
                rootInstallFailures = snapshot.rootInstallFailures.filterKeys {
                    sameVersion(previousVersions[it], currentVersions[it])
                },
                rootInstallSuccesses = snapshot.rootInstallSuccesses.filterKeys {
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
        persistLists()
    }
}
