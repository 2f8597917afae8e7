package io.github.rennetor.scopeview

import android.annotation.SuppressLint
import android.content.Context
import android.os.SystemClock
import io.github.rennetor.scopeview.data.ModuleSourceStore
import io.github.rennetor.scopeview.data.VerifiedApkDownloader
import io.github.rennetor.scopeview.domain.BulkAssetSelection
import io.github.rennetor.scopeview.domain.BulkUpdateItemProgress
import io.github.rennetor.scopeview.domain.BulkUpdateItemStatus
import io.github.rennetor.scopeview.domain.BulkUpdateMode
import io.github.rennetor.scopeview.domain.BulkUpdatePlan
import io.github.rennetor.scopeview.domain.BulkUpdateProgress
import io.github.rennetor.scopeview.domain.BulkUpdateQueue
import io.github.rennetor.scopeview.domain.InstalledModule
import io.github.rennetor.scopeview.domain.ModuleAsset
import io.github.rennetor.scopeview.domain.ModuleUpdate
import io.github.rennetor.scopeview.domain.SingleUpdateCoordinator
import io.github.rennetor.scopeview.domain.matchesCustomSource
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

@SuppressLint("StaticFieldLeak")
class ScopeViewState(context: Context) {
    /**
     * Only the application context is held, never the caller's context.
     */
    private val appContext = context.applicationContext
    /**
     * At most two single-module updates download at once; the rest wait in the pool queue.
     */
    private val downloadExecutor = Executors.newFixedThreadPool(2, threadFactory("ScopeViewDownload"))
    /**
     * One thread, so bulk batches run strictly one after another.
     */
    private val batchExecutor = Executors.newSingleThreadExecutor(threadFactory("ScopeViewBatch"))
    private val sourceStore = ModuleSourceStore(appContext)
    /**
     * Keyed by package name; at most one downloader per package is tracked at a time.
     */
    private val downloaders = ConcurrentHashMap<String, VerifiedApkDownloader>()
    private val updateOperationLock = Any()
    @Volatile private var bulkUpdateInFlight = false
    @Volatile private var bulkPlanLogOperation: OperationContextToken? = null
    @Volatile private var deferredListRestore = false
    private val bulkCancelRequested = AtomicBoolean(false)
    private val bulkUpdateQueue = BulkUpdateQueue()
    private val singleUpdates = SingleUpdateCoordinator(appContext)
    @Volatile private var closed = false

    fun executeSelectedBulkPlan(): Boolean =
        AppLog.withOperation(bulkPlanLogOperation, "execute") { executeSelectedBulkPlanInOperation() }

    private fun executeSelectedBulkPlanInOperation(): Boolean {
        val plan: BulkUpdatePlan
        // Every busy check and the flag set that claims the batch share this lock, so a single
        // update and a bulk batch can never both start.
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
            // The flag is raised and any stale cancel request cleared before the lock is released.
            bulkUpdateInFlight = true
            bulkCancelRequested.set(false)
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
        // Skipped items never go through performUpdate here, so their end log is written before
        // the queue starts.
        plan.items.filter { it.selection == BulkAssetSelection.SKIPPED }.forEach { item ->
            AppLog.i("bulk_update_item_end", "package=${item.module.packageName} status=skipped reason=user_choice")
        }
        submitWork(batchExecutor, WorkStage.BULK_UPDATE) {
            AppLog.withOperation(token, "queue") {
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
                // Cancelled items are read from the latest published progress, not from the
                // summary.
                current().bulkProgress?.items
                    ?.filter { it.status == BulkUpdateItemStatus.CANCELLED }
                    ?.forEach { progress ->
                        AppLog.i(
                            "bulk_update_item_end",
                            "package=${progress.packageName} status=cancelled reason=cancel_requested",
                        )
                    }
                update { previous ->
                    previous.copy(
                        bulkProgress = previous.bulkProgress?.copy(
                            currentPackageName = null,
                            cancelRequested = summary.cancelled,
                            finished = false,
                        ),
                        bulkSummary = summary,
                    )
                }
                // The flags are cleared only after the summary is published, and under the same
                // lock, so no new update can start before the final state is visible.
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
        // True means the batch was queued, not that it finished.
        return true
    }

    /**
     * Ignored when no batch is running or a cancel is already pending; the current item is not
     * interrupted.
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
                // Set inside the lock so it cannot interleave with the reset at the end of the
                // batch; the queue polls this flag between items.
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

    fun download(
        module: InstalledModule,
        asset: ModuleAsset,
        selectedUpdate: ModuleUpdate? = null,
        selectedByUser: Boolean = false,
    ) {
        AppLog.withOperation("single_module_update", module.packageName) {
            // Taken before the lock and kept for the end log, which reports whether this package
            // had an update in this snapshot.
            val snapshot = current()
            val resolvedUpdate = selectedUpdate ?: snapshot.updates[module.packageName]
            // When the chosen update no longer matches the stored custom sources, the sources are
            // reloaded and nothing is downloaded or claimed.
            if (resolvedUpdate != null && !resolvedUpdate.matchesCustomSource(sourceStore.load())) {
                reloadCustomSources()
                return@withOperation
            }
            synchronized(updateOperationLock) {
                // tryStart is evaluated last, so the package is claimed only when every other
                // check has already passed.
                if (!closed && !bulkUpdateInFlight && !current().moduleScanning &&
                    module.packageName !in (current().moduleReinstall?.pendingPackages ?: emptySet()) &&
                    singleUpdates.tryStart(module.packageName)
                ) {
                    update {
                        // Progress starts at 0 and any earlier error for this package is cleared.
                        it.copy(
                            downloadProgress = it.downloadProgress + (module.packageName to 0f),
                            downloadErrors = it.downloadErrors - module.packageName,
                        )
                    }
                    // Once a single update starts, later bulk execute and cancel calls stop
                    // logging under the previous plan's operation.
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
            // A fresh downloader per request, registered so it can be found by package while the
            // work runs.
            val downloader = VerifiedApkDownloader(appContext)
            downloaders[module.packageName] = downloader
            submitWork(downloadExecutor, WorkStage.SINGLE_UPDATE, module.packageName) {
                AppLog.withOperation(token, "download") {
                    try {
                        val outcome = performUpdate(
                            module,
                            asset,
                            resolvedUpdate?.versionCode,
                            resolvedUpdate?.versionName,
                            resolvedUpdate?.releaseTag,
                            resolvedUpdate?.releaseChannel,
                            selectedByUser,
                            downloader,
                        )
                        AppLog.i(
                            "module_update_end",
                            "package=${module.packageName} status=${outcome.kind.name.lowercase()} " +
                                "had_snapshot_update=${snapshot.updates.containsKey(module.packageName)} " +
                                "elapsed_ms=${SystemClock.elapsedRealtime() - startedAt}",
                        )
                    } finally {
                        // Two-argument remove deletes the entry only while it still maps to this
                        // downloader, so a newer downloader registered for the same package is
                        // left in place.
                        downloaders.remove(module.packageName, downloader)
                    }
                }
            }
        }
    }
}
