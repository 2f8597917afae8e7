package io.github.rennetor.scopeview

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import io.github.rennetor.scopeview.data.BackgroundUpdateStore
import io.github.rennetor.scopeview.data.ModuleReinstallStore
import io.github.rennetor.scopeview.data.RootAccessProbe
import io.github.rennetor.scopeview.data.RootBootRestore
import io.github.rennetor.scopeview.data.RootScopeRepository
import io.github.rennetor.scopeview.data.RootScopeResult
import io.github.rennetor.scopeview.data.RootShortcutNotification
import io.github.rennetor.scopeview.data.SelfUpdateStore
import io.github.rennetor.scopeview.domain.ForegroundRefreshCooldown
import io.github.rennetor.scopeview.domain.SingleUpdateCoordinator
import io.github.rennetor.scopeview.domain.StartupDestination
import io.github.rennetor.scopeview.domain.StartupPolicy
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean

class ScopeViewState {
    private lateinit var appContext: Context

    private lateinit var rootRepository: RootScopeRepository

    private lateinit var rootLaunchChecked: AtomicBoolean

    private lateinit var pendingRootRequest: AtomicBoolean

    private lateinit var updateOperationLock: Any

    private lateinit var readPreferences: SharedPreferences

    private lateinit var background: ExecutorService

    private lateinit var rootReadInFlight: AtomicBoolean

    private lateinit var foregroundRefreshCooldown: ForegroundRefreshCooldown

    private lateinit var selfUpdateStore: SelfUpdateStore

    private lateinit var singleUpdates: SingleUpdateCoordinator

    private lateinit var snapshot: ScopeViewSnapshot

    @Volatile
    private var bulkUpdateInFlight: Boolean = false

    @Volatile
    private var closed: Boolean = false

    private companion object

    /** Background body of [startRootRead]: reads the scopes with root and publishes the result. */
    private fun runRootRead(
        manual: Boolean,
        trigger: String,
        refreshCatalog: Boolean,
        startedAt: Long,
    ) {
        try {
            // Automatic reads do not retry once root authorization has failed.
            if (!manual && current().rootAccess == RootAccessState.FAILED) {
                update { it.copy(scopeReading = false) }
                AppLog.i(
                    "root_auto_refresh_skipped",
                    "reason=authorization_denied_before_execution trigger=$trigger",
                )
                return
            }
            when (val result = rootRepository.readScopes()) {
                is RootScopeResult.Success -> {
                    val snapshot = current()
                    val modules = snapshot.modules
                    val apps =
                        buildApps(
                            rememberScopeAssignments(
                                result,
                                modules,
                                !snapshot.moduleScanFailed && !snapshot.moduleScanning,
                            ),
                            modules,
                        )
                    // commit() writes synchronously so the log can report whether the flags stuck.
                    // A failed write only changes that log line and never blocks publishing the
                    // result.
                    val persisted =
                        runCatching {
                            readPreferences.edit()
                                .putBoolean("scope_read_succeeded_once", true)
                                .putBoolean("root_scan_granted", true)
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
                            moduleStates = result.moduleStates,
                            lastReadAtMillis = System.currentTimeMillis(),
                            apps = apps,
                            scopeReading = false,
                            rootReadError = null,
                            scopesLoaded = true,
                        )
                    }
                    persistLists()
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
                    // Only a denial or an unavailable root counts as lost access. Other failures
                    // keep the previous rootAccess and only record the error.
                    val rootLost =
                        result.reason in
                            setOf(RootScopeResult.Reason.ROOT_DENIED, RootScopeResult.Reason.ROOT_UNAVAILABLE)
                    if (rootLost) {
                        // Clearing the stored grant makes the next launch ask for root again.
                        readPreferences.edit().putBoolean("root_scan_granted", false).apply()
                    }
                    update {
                        it.copy(
                            rootAccess = if (rootLost) RootAccessState.FAILED else it.rootAccess,
                            suMissing = result.suMissing,
                            scopeReading = false,
                            rootReadError = result.reason,
                        )
                    }
                }
            }
        } catch (error: Exception) {
            AppLog.e(
                "root_read_end",
                "status=failure reason=${error.javaClass.simpleName} " +
                    "elapsed_ms=${SystemClock.elapsedRealtime() - startedAt}",
                error,
            )
            // An unexpected exception is reported as READ_FAILED but leaves rootAccess unchanged.
            update {
                it.copy(
                    suMissing = false,
                    scopeReading = false,
                    rootReadError = RootScopeResult.Reason.READ_FAILED,
                )
            }
        } finally {
            // Every path ends here, including the early return and the exception, so the cooldown
            // and the in-flight flag are always released and a later read can start.
            foregroundRefreshCooldown.finishOperation(SystemClock.elapsedRealtime())
            rootReadInFlight.set(false)
        }
    }

    fun refreshScopesOnLaunch(
        openedFromUpdateNotification: Boolean = false,
    ) {
        // The closed and shutdown checks run before compareAndSet, so a rejected call leaves the
        // flag unset. Only the first accepted call per instance does the launch check.
        if (closed || background.isShutdown || !rootLaunchChecked.compareAndSet(false, true)) {
            return
        }
        submitWork(background, WorkStage.SCOPE_READ) {
            // Queued work may run after close, so closed is checked again here.
            if (closed) return@submitWork
            val snapshot = current()
            val maintenanceActive =
                runCatching {
                    ModuleReinstallStore(appContext).read() != null || selfUpdateStore.read() != null
                }
                    .getOrDefault(true)
            val installObservationActive =
                maintenanceActive || singleUpdateInFlight || bulkUpdateInFlight ||
                    singleUpdates.selfReplacementStarted ||
                    snapshot.externalInstallingPackage != null
            val decision =
                StartupPolicy.decide(
                    hasCachedUpdates = availableUpdatePackages(snapshot).isNotEmpty(),
                    automaticUpdateEnabled = BackgroundUpdateStore(appContext).enabled,
                    updateIntentConsumed = installObservationActive,
                    openedFromUpdateNotification = openedFromUpdateNotification,
                )
            update {
                it.copy(startupDecision = decision)
            }
            AppLog.i(
                "startup_decision",
                "destination=${decision.destination} refresh=${decision.refresh} " +
                    "cached_updates=${availableUpdatePackages(snapshot).size} " +
                    "update_pending=$installObservationActive " +
                    "notification=$openedFromUpdateNotification",
            )
            // The root prompt runs only when no grant is stored. A stored grant skips the probe
            // entirely.
            if (!readPreferences.getBoolean("root_scan_granted", false)) {
                update { it.copy(rootAccess = RootAccessState.REQUESTING) }
                val request = RootAccessProbe.requestResult()
                val granted = request.granted
                // The probe can block for a while. If the state closed meanwhile, nothing is
                // written.
                if (closed) return@submitWork
                readPreferences.edit().putBoolean("root_scan_granted", granted).apply()
                if (granted) {
                    RootBootRestore.sync(appContext, interactive = true)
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
            if (!decision.refresh) {
                AppLog.i(
                    "cold_start_refresh_skipped",
                    "reason=${if (decision.destination == StartupDestination.UPDATES)
                        "updates_or_handoff_pending" else "automatic_disabled"}",
                )
                // Even without a full refresh, cached scopes are read when root is granted and no
                // install is in progress. current() is read again because the probe above may have
                // changed rootAccess.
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
            // The automatic setting is read again because it can change while the permission
            // prompt is open.
            if (!BackgroundUpdateStore(appContext).enabled) {
                AppLog.i("cold_start_refresh_skipped", "reason=automatic_disabled_during_permission")
                return@submitWork
            }
            // Busy state is checked again for the same reason, since an update may have started
            // during the prompt.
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

    fun requestRootAccess(trigger: String = "manual") {
        if (background.isShutdown) return
        AppLog.i("root_access_request", "trigger=$trigger")
        // The flag is set even if the scan below is rejected.
        pendingRootRequest.set(true)
        update {
            it.copy(
                rootAccess = RootAccessState.REQUESTING,
            )
        }
        scanModules()
    }

    fun scanModules() {
        AppLog.withOperation("module_scan") { scanModulesInOperation() }
    }

    private fun scanModulesInOperation() {
        // The busy checks and the moduleScanning mark happen under one lock, so concurrent callers
        // are serialized here.
        synchronized(updateOperationLock) {
            if (
                background.isShutdown ||
                current().moduleScanning ||
                singleUpdateInFlight ||
                bulkUpdateInFlight
            ) {
                // The reasons are tested in the same order as the check above. "update_busy"
                // covers either update flag.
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
            // The start time is taken before queuing, so the elapsed time measured from it
            // includes queue wait.
            val now = SystemClock.elapsedRealtime()
            foregroundRefreshCooldown.beginOperation()
            AppLog.i("module_scan_start")
            update { it.copy(moduleScanning = true, moduleScanFailed = false) }
            // The operation token is captured on the calling thread, so log lines from the
            // background scanner join the same module_scan operation.
            val operationToken = AppLog.captureOperation()
            submitWork(background, WorkStage.MODULE_SCAN) {
                AppLog.withOperation(operationToken, "scanner") { scanModuleWork(this, now) }
            }
        }
    }

}
