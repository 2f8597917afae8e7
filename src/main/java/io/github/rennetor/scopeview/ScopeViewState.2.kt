package io.github.rennetor.scopeview

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.SystemClock
import io.github.rennetor.scopeview.data.SelfUpdateStore
import io.github.rennetor.scopeview.data.VerifiedApk
import io.github.rennetor.scopeview.domain.BulkUpdateItemStatus
import io.github.rennetor.scopeview.domain.ForegroundRefreshCooldown
import io.github.rennetor.scopeview.domain.ReleaseVersionPolicy
import io.github.rennetor.scopeview.domain.SelfUpdateCheckpoint
import io.github.rennetor.scopeview.domain.SingleUpdateCoordinator
import io.github.rennetor.scopeview.domain.VersionIdentity
import java.io.File
import java.io.IOException
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONException

internal class ScopeViewState(context: Context) {
    private val appContext: Context = context.applicationContext
    private val readPreferences: SharedPreferences =
        appContext.getSharedPreferences(READ_PREFERENCES, Context.MODE_PRIVATE)
    private val selfUpdateStore = SelfUpdateStore(appContext.filesDir, UpdateCacheStore().directory)
    private val singleUpdates = SingleUpdateCoordinator()
    /** Checkpoint and installed version that have already been reconciled. */
    private var restoredSelfCheckpoint: Pair<SelfUpdateCheckpoint, VersionIdentity>? = null
    /**
     * A single daemon thread runs background work one task at a time and does not keep the process
     * alive.
     */
    private val background = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "ScopeView-Background").apply { isDaemon = true }
    }
    /**
     * Copy-on-write lets observers be added or removed while another thread is notifying;
     * duplicate observers are ignored.
     */
    private val observers = CopyOnWriteArraySet<Observer>()
    private val lock = Any()
    private val rootReadInFlight = AtomicBoolean(false)
    private val missingSuGuideConsumed = AtomicBoolean(false)
    private val foregroundRefreshCooldown = ForegroundRefreshCooldown(FOREGROUND_REFRESH_INTERVAL_MILLIS)
    @Volatile private var bulkUpdateInFlight = false
    @Volatile private var closed = false

    private var snapshot = ScopeViewSnapshot(isModuleActivated = appContext.isModuleActivated())

    fun interface Observer { fun onStateChanged(snapshot: ScopeViewSnapshot) }

    @Synchronized fun refreshSelfUpdateReport() {
        // Reconciling while an update is running or the app is replacing itself could overwrite
        // in-progress state, so those cases leave the report untouched.
        if (singleUpdateInFlight || bulkUpdateInFlight || singleUpdates.selfReplacementStarted) return
        val loaded = runCatching { selfUpdateStore.read() }
        loaded.exceptionOrNull()?.let { AppLog.e("self_update_recovery_failed", "stage=read", it) }
        val checkpoint = loaded.getOrNull() ?: return
        val actual = appContext.packageName.currentInstalledVersion() ?: return
        // The same checkpoint and installed version pair is reconciled only once, so repeated
        // calls do not re-apply the report, re-read the APK or log again.
        if (restoredSelfCheckpoint == (checkpoint to actual)) return
        val report = checkpoint.reconcile(appContext.packageName, actual)
        val retained = when {
            report.confirmed -> null
            // A retained APK is kept only while the target is still newer than what is installed,
            // meaning the self install did not land; otherwise it is dropped from preparedApks.
            !ReleaseVersionPolicy.isNewer(actual, checkpoint.target) -> null
            else -> runCatching { restoredSelfApk(checkpoint.target) }
                .onFailure { error -> AppLog.e("self_update_recovery_failed", "stage=retained_apk", error) }
                .getOrNull()
        }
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

    private fun restoredSelfApk(target: VersionIdentity): VerifiedApk? {
        // For example, target versionCode 42 resolves to update-cache/<packageName>_42.apk under
        // filesDir.
        val file = File(appContext.filesDir, "update-cache/${appContext.packageName}_${target.versionCode}.apk")
        if (!file.isFile) return null
        val info = appContext.packageManager
            .getPackageArchiveInfo(file.path, PackageManager.PackageInfoFlags.of(0)) ?: return null
        // The cached archive is reused only if it is this package at exactly the checkpoint's
        // target version; a renamed or stale file yields null.
        if (info.packageName != appContext.packageName ||
            !ReleaseVersionPolicy.sameVersion(target, VersionIdentity(info.longVersionCode, info.versionName))
        ) return null
        return VerifiedApk(file, appContext.packageName, target.versionCode, target.versionName)
    }

    @Synchronized fun dismissSelfUpdateReport() {
        // The report leaves the snapshot only after the store is cleared; if clearing fails it
        // stays, so it can be acknowledged again.
        runCatching { selfUpdateStore.clear() }
            .onFailure { AppLog.e("self_update_recovery_failed", "stage=acknowledge", it) }
            .onSuccess { update { current -> current.copy(selfUpdateReport = null) } }
    }

    @Synchronized @Throws(IOException::class, JSONException::class)
    fun recordSelfInstall(apk: VerifiedApk) {
        // Installs of other packages are ignored silently; only self installs get a checkpoint.
        if (apk.packageName != appContext.packageName) return
        val previous = apk.packageName.currentInstalledVersion()
            ?: error("Self package unavailable")
        // A target that is not newer throws IllegalArgumentException before anything is saved.
        require(ReleaseVersionPolicy.isNewer(
            previous,
            VersionIdentity(apk.versionCode, apk.versionName)
        ))
        // The batch is carried across the self install only if this package is RUNNING or FAILED
        // in it.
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
                progress = currentBatch
            )
        )
        // Clearing the marker makes the next refreshSelfUpdateReport reconcile the new checkpoint
        // even when the pair equals the previous one.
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

    fun observe(observer: Observer) {
        observers += observer
        // A new observer gets the current snapshot immediately instead of waiting for the next
        // change.
        observer.onStateChanged(current())
    }

    fun removeObserver(observer: Observer) {
        observers.remove(observer)
    }

    fun current(): ScopeViewSnapshot = synchronized(lock) { snapshot }

    fun consumeMissingSuGuide(): Boolean = synchronized(lock) {
        // The guide is handed out at most once per instance; the flag is only consumed while su is
        // missing.
        snapshot.suMissing && missingSuGuideConsumed.compareAndSet(false, true)
    }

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
        // Only the default trigger counts as manual, so other triggers read scopes only when root
        // is already granted.
        val forcePrompt = trigger == "manual_refresh_all"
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

    fun hasSuccessfullyReadScopesBefore(): Boolean {
        return readPreferences.getBoolean("scope_read_succeeded_once", false)
    }

    fun hasSuccessfullyReadCatalogBefore(): Boolean {
        return readPreferences.getBoolean("catalog_read_succeeded_once", false)
    }

    /**
     * Re-reads scopes without refreshing the module catalog, provided root
     * access is already granted.
     */
    fun refreshScopesOnForeground() {
        // Skipping after close avoids submitting to a shut-down executor.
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
        try {
            AppLog.i("foreground_refresh_trigger", "trigger=$trigger")
            scanModules()
            refreshScopesIfPreviouslyRead(trigger)
        } finally {
            // finishOperation runs even if scanning throws, so the cooldown cannot stay stuck in
            // the running state.
            foregroundRefreshCooldown.finishOperation(SystemClock.elapsedRealtime())
        }
    }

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
        if (!hasSuccessfullyReadScopesBefore()) {
            if (hasSuccessfullyReadCatalogBefore()) {
                refreshModuleCatalog(trigger = "${trigger}_catalog")
            } else if (AppLog.isDebugEnabledForInline()) {
                AppLog.emitDebugForInline(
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

    private fun startRootRead(
        manual: Boolean,
        trigger: String,
        refreshCatalog: Boolean = true
    ) {
        AppLog.withOperation(if (manual) "root_scope_read" else "root_scope_refresh") {
        // A read already in flight makes this call return instead of queueing a second one.
        if (!rootReadInFlight.compareAndSet(false, true)) {
            if (AppLog.isDebugEnabledForInline()) {
                AppLog.emitDebugForInline("root_read_deduplicated", "trigger=$trigger")
            }
            return@withOperation
        }
        val startedRealtimeMillis = SystemClock.elapsedRealtime()
        // Marks an operation as running so the automatic refresh cooldown treats a read as busy.
        foregroundRefreshCooldown.beginOperation()
        // The captured token lets the background thread log under the same operation.
        val operationToken = AppLog.captureOperation()
        AppLog.i("root_read_start", "trigger=$trigger manual=$manual")
        update {
            it.copy(
                rootReadRunning = true,
                rootReadError = null,
                quietRootRead = !manual
            )
        }
        submitWork(background, WorkStage.SCOPE_READ) {
            AppLog.withOperation(operationToken, path = "reader") {
                readRootScopes(manual, trigger, refreshCatalog, startedRealtimeMillis)
            }
        }
        }
    }

}
