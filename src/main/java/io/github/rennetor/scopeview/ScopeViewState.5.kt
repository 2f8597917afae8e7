package io.github.rennetor.scopeview

import android.content.Context
import io.github.rennetor.scopeview.data.ModuleReinstallCandidate
import io.github.rennetor.scopeview.data.RootApkInstallResult
import io.github.rennetor.scopeview.data.VerifiedApk
import io.github.rennetor.scopeview.domain.ForegroundRefreshCooldown
import io.github.rennetor.scopeview.domain.InstallFailureProblem
import io.github.rennetor.scopeview.domain.InstalledModule
import io.github.rennetor.scopeview.domain.ReleaseVersionPolicy
import io.github.rennetor.scopeview.domain.SingleUpdateCoordinator
import io.github.rennetor.scopeview.domain.VersionIdentity
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean

class ScopeViewState {
    private lateinit var lock: Any
    private lateinit var updateOperationLock: Any
    private lateinit var snapshot: ScopeViewSnapshot
    private lateinit var appContext: Context
    private lateinit var background: ExecutorService
    private lateinit var singleUpdates: SingleUpdateCoordinator
    @Volatile private var bulkUpdateInFlight = false
    private lateinit var moduleCatalogReadInFlight: AtomicBoolean
    private lateinit var cacheOperationInFlight: AtomicBoolean
    private lateinit var foregroundRefreshCooldown: ForegroundRefreshCooldown
    private lateinit var pendingSystemInstallPackages: MutableMap<String, VerifiedApk>
    private lateinit var systemInstallReconcileInFlight: AtomicBoolean
    @Volatile private var closed = false

    fun tryBeginSystemInstall(apk: VerifiedApk): Boolean {
        val packageName = apk.packageName
        // Lock order is updateOperationLock, then lock. The bulk-update check and the reservation
        // happen under the same lock, so a bulk update cannot start between them.
        synchronized(updateOperationLock) {
            if (bulkUpdateInFlight) return false
            if (!singleUpdates.reserveExternal(packageName)) return false
            synchronized(lock) { pendingSystemInstallPackages[packageName] = apk }
            update { it.copy(selfReplacementStarted = singleUpdates.selfReplacementStarted, systemInstallHandoffPackage = packageName) }
        }
        return true
    }

    fun onSystemInstallerLaunched(packageName: String) {
        AppLog.i("system_install_pending", "package=$packageName")
    }

    internal fun startModuleReinstall(module: InstalledModule, apk: VerifiedApk): Boolean =
        startModuleReinstalls(listOf(ModuleReinstallCandidate(module, apk)))

    /**
     * A module qualifies only if it is not this app and not ignored, its root pm install failed
     * with a signature mismatch, and its prepared APK has the same package and a newer version.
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

    internal fun startModuleReinstalls(candidates: List<ModuleReinstallCandidate>): Boolean = synchronized(updateOperationLock) {
        val state = current()
        // No reinstall starts while a bulk update, module scan, cache operation or update of any
        // requested package is running.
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
        sourcesMatch && moduleReinstaller.startBatch(candidates)
    }

    fun cancelSystemInstallHandoff(packageName: String) {
        synchronized(lock) { pendingSystemInstallPackages.remove(packageName) }
        // Releases the reservation taken by reserveExternal in tryBeginSystemInstall.
        singleUpdates.finishExternal(packageName)
        update { it.copy(
            selfReplacementStarted = singleUpdates.selfReplacementStarted,
            systemInstallHandoffPackage = null,
        ) }
    }

    fun reconcileSystemInstallsOnResume() {
        val pending = synchronized(lock) { pendingSystemInstallPackages.toMap() }
        // Only one reconcile pass runs at a time. Packages added after this copy stay pending for
        // the next resume.
        if (pending.isEmpty() || closed || !systemInstallReconcileInFlight.compareAndSet(false, true)) return
        submitWork(background, WorkStage.INSTALL_RECONCILE) {
            try {
                pending.forEach { (packageName, prepared) ->
                    reconcileInstalledPackage(packageName).onSuccess {
                        // Read before the update, so confirmSystemInstall sees the version from
                        // before this confirmation.
                        val previous = currentInstalledVersion(packageName)
                        update { confirmSystemInstall(it, prepared, previous) }
                    }
                }
            } finally {
                // Every handoff in the copy is cleared, whether or not the install was confirmed.
                // This also releases the external reservation.
                pending.keys.forEach(::cancelSystemInstallHandoff)
                systemInstallReconcileInFlight.set(false)
                scheduleAutomaticCleanup()
            }
        }
    }

    fun reconcileUninstalledPackage(packageName: String) {
        // Nothing is submitted once the executor is shut down.
        if (closed || background.isShutdown) return
        submitWork(background, WorkStage.INSTALL_RECONCILE, packageName) {
            reconcileInstalledPackage(packageName)
        }
    }

    fun refreshModuleLists() {
        scanModules()
        refreshModuleCatalog()
    }

    fun refreshModuleCatalog(trigger: String = "manual") {
        AppLog.withOperation("module_catalog_refresh") {
            // A read already running absorbs this request. The trigger is logged only at debug
            // level.
            if (!moduleCatalogReadInFlight.compareAndSet(false, true)) {
                if (AppLog.isDebugEnabledForInline()) {
                    AppLog.emitDebugForInline("module_catalog_read_deduplicated", "trigger=$trigger")
                }
                return@withOperation
            }
            foregroundRefreshCooldown.beginOperation()
            AppLog.i("module_catalog_refresh_trigger", "trigger=$trigger")
            update {
                it.copy(
                    catalogReadStatus = ModuleCatalogReadStatus.READING,
                    catalogReadFailureMessage = null,
                )
            }
            // The token ties the background logs to the same operation as this call.
            val token = AppLog.captureOperation()
            submitWork(background, WorkStage.CATALOG_REFRESH) {
                AppLog.withOperation(token, "reader") {
                    try {
                        val readerResult = moduleCatalogReader.read(
                            xposedPackageName = appContext.packageName,
                            previousCapture = snapshot.renderedCatalog.capture,
                        )
                        val current = current().catalogProjection
                        val marker = current.trustLog.markerTransition
                        // A reader result from an older trust epoch than the capture already held
                        // is discarded. It must not replace newer data, so only the status is
                        // changed, and only if nothing else changed the projection meanwhile.
                        if (current.catalogCapture.trustEpoch > readerResult.capture.trustEpoch) {
                            AppLog.i("module_catalog_reader_generation_skipped")
                            update {
                                // Compare-and-set style: the projection read before the check is
                                // compared with the latest one, so a concurrent refresh that
                                // already published is never overwritten.
                                if (it.catalogProjection != current) return@update it
                                it.copy(catalogReadStatus = ModuleCatalogReadStatus.OFFLINE)
                            }
                            return@withOperation
                        }
                        stateStore.replaceCapture(
                            capture = readerResult.capture,
                            observedAtMs = System.currentTimeMillis(),
                            source = trigger,
                            getprop = readerResult.getprop,
                            markerTransition = marker,
                        )
                        val message = readerResult.failureMessage
                        // A failure is final only when there is no trustworthy root and the
                        // runtime root enforcement is unknown. Otherwise the capture is kept and
                        // the result is logged as partial.
                        if (message != null && !current.hasTrustworthyRoot && readerResult.capture.runtimeRoot.enforcedEnabled == null) {
                            AppLog.w(
                                "module_catalog_refresh_failed",
                                "trigger=$trigger message=${message.logToken(limit = 180)}",
                            )
                            update {
                                if (it.catalogProjection != current) return@update it
                                it.copy(
                                    catalogReadStatus = ModuleCatalogReadStatus.OFFLINE,
                                    catalogReadFailureMessage = message,
                                )
                            }
                            return@withOperation
                        }
                        if (message != null) AppLog.w("module_catalog_refresh_partial", "trigger=$trigger")
                        // Read after replaceCapture so the logged counts reflect the new capture.
                        val snapshot = current().renderedCatalog
                        AppLog.i(
                            "module_catalog_refresh_succeeded",
                            "trigger=$trigger catalogReady=${snapshot.isCatalogReady} scopes=${snapshot.scopePackages.size} modules=${snapshot.moduleStates.size} preferences=${snapshot.remotePreferences.size}",
                        )
                        update {
                            if (it.catalogProjection != current) return@update it
                            it.copy(
                                catalogReadStatus = ModuleCatalogReadStatus.ONLINE,
                                catalogReadFailureMessage = message,
                            )
                        }
                    } catch (failure: CancellationException) {
                        throw failure
                    } catch (failure: Exception) {
                        AppLog.w(
                            "module_catalog_refresh_failed",
                            "trigger=$trigger error=${failure.logToken(limit = 160)}",
                        )
                        // Unlike the other updates, this one is not conditioned on the projection,
                        // so an error always overwrites the status.
                        update {
                            it.copy(
                                catalogReadStatus = ModuleCatalogReadStatus.OFFLINE,
                                catalogReadFailureMessage = failure.logToken(limit = 160),
                            )
                        }
                    } finally {
                        // Runs on every exit path, early returns included. Otherwise every later
                        // refresh would be deduplicated forever.
                        moduleCatalogReadInFlight.set(false)
                        scheduleAutomaticCleanup()
                    }
                }
            }
        }
    }
}
