package io.github.rennetor.scopeview

import android.content.Context
import android.os.SystemClock
import io.github.rennetor.scopeview.data.BackgroundUpdateResult
import io.github.rennetor.scopeview.data.IgnoredUpdatesStore
import io.github.rennetor.scopeview.data.ModuleSourceStore
import io.github.rennetor.scopeview.data.ModuleUpdateReminder
import io.github.rennetor.scopeview.data.ModuleUpdateRepository
import io.github.rennetor.scopeview.domain.BulkAssetSelection
import io.github.rennetor.scopeview.domain.BulkUpdatePlan
import io.github.rennetor.scopeview.domain.BulkUpdatePlanner
import io.github.rennetor.scopeview.domain.ModuleAsset
import io.github.rennetor.scopeview.domain.ModuleUpdate
import io.github.rennetor.scopeview.domain.ModuleUpdateSelection
import io.github.rennetor.scopeview.domain.ReleaseVersionPolicy
import io.github.rennetor.scopeview.domain.SingleUpdateCoordinator
import io.github.rennetor.scopeview.domain.matchesCustomSource
import io.github.rennetor.scopeview.domain.UpdateState
import io.github.rennetor.scopeview.domain.VersionIdentity

/**
 * Holds the current ScopeViewSnapshot and routes changes through update. Single-update and
 * bulk-plan operations share one lock, so busy checks and plan changes are atomic with each other.
 */
class ScopeViewState(
    context: Context,
    officialCatalogClient: OfficialCatalogClient = GitHubApi(),
    updateFetcher: ModuleUpdateFetcher = GitHubApi()
) {
    private val appContext = context.applicationContext
    private val sourceStore = ModuleSourceStore(appContext)
    private val ignoredUpdatesStore = IgnoredUpdatesStore(appContext)
    private val updateRepository = ModuleUpdateRepository(officialCatalogClient, updateFetcher)
    private val singleUpdates = SingleUpdateCoordinator()
    /**
     * This is the coordinator's own lock, not a new one, so bulk-plan changes and single updates
     * exclude each other.
     */
    private val updateOperationLock = singleUpdates.operationLock
    /**
     * Volatile because these fields are also read outside the lock; writes should still happen
     * under updateOperationLock.
     */
    @Volatile private var bulkUpdateInFlight = false
    @Volatile private var bulkPlanLogOperation: OperationContextToken? = null

    /**
     * Ignored packages come from the store once, at construction; reloadIgnoredUpdates re-reads
     * them later.
     */
    private var snapshot = ScopeViewSnapshot(
        ignoredUpdatePackages = ignoredUpdatesStore.load()
    )

    private fun loadReleaseNotes(packageName: String, release: String, update: ModuleUpdate) {
        val started = SystemClock.elapsedRealtime()
        // Any fetch failure is logged and turns into a null body, which is stored as FAILED rather
        // than thrown.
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
            // Both the tag and the custom repository must match, so the same tag fetched from a
            // different source is discarded too.
            if (currentUpdate.releaseTag != release || currentUpdate.customRepository != update.customRepository) return@update current
            current.copy(
                releaseNotes = current.releaseNotes + (
                    packageName to ReleaseNotesState(
                        releaseTag = release,
                        status = if (body == null) ReleaseNotesStatus.FAILED else ReleaseNotesStatus.READY,
                        body = body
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
     * A custom source only counts when the official catalog has no usable release for this
     * package. Without a loaded catalog this is always false.
     */
    fun hasCustomReleaseSource(packageName: String): Boolean =
        isOfficiallyUnlisted(current(), packageName) && sourceStore.load().containsKey(packageName)

    fun reloadCustomSources() {
        val customSources = sourceStore.load()
        update { current ->
            val catalog = current.moduleCatalog
            // With no catalog loaded, the official update map is empty before custom sources are
            // applied.
            val officialUpdates = catalog?.let {
                updateRepository.joinOfficialCatalog(it, current.modules)
            }.orEmpty()
            invalidateCustomSources(current, customSources, officialUpdates)
        }
    }

    private fun isOfficiallyUnlisted(
        snapshot: ScopeViewSnapshot,
        packageName: String
    ): Boolean {
        // A missing catalog counts as "listed", so custom sources stay inactive until the catalog
        // loads.
        val catalog = snapshot.moduleCatalog ?: return false
        val reference = catalog.entries[packageName]
        // A catalog entry with no release on the preferred channel is treated the same as no
        // entry.
        return reference == null || reference.selectRelease(catalog.preferredChannel) == null
    }

    private fun applyCustomOverrides(
        officialUpdates: Map<String, ModuleUpdate>,
        customUpdates: Map<String, ModuleUpdate>,
        customInstalled: Map<String, VersionIdentity>,
        installedVersions: Map<String, VersionIdentity>
    ): Map<String, ModuleUpdate> {
        val customSources = sourceStore.load()
        // Custom results replace official ones only when all three hold. The official state is
        // UNLISTED, the version installed from the custom source equals the installed version, and
        // the custom update still matches a configured source. Otherwise the official entry stays.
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
     * An unknown version on either side never counts as the same version.
     */
    private fun sameVersion(left: VersionIdentity?, right: VersionIdentity?): Boolean =
        left != null && right != null && ReleaseVersionPolicy.sameVersion(left, right)

    fun prepareBulkUpdatePlan(selectedPackages: Set<String>? = null): BulkUpdatePlan? =
        AppLog.withOperation("bulk_plan_prepare") {
            synchronized(updateOperationLock) {
                // Any running single update, bulk run, self-replacement or external install
                // rejects planning with null.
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
                    ownPackageName = appContext.packageName,
                    selectedPackages = selectedPackages?.intersect(availablePackages) ?: availablePackages
                )
                // Captured so later asset selection and skip calls log under this plan's
                // operation.
                val planLogOperation = AppLog.captureOperation()
                bulkPlanLogOperation = planLogOperation
                // Clears progress and result left over from an earlier bulk run.
                update { it.copy(bulkPlan = plan, bulkProgress = null, bulkResult = null) }
                AppLog.i(
                    "bulk_update_plan_created",
                    "scope=${if (selectedPackages == null) "all" else "selected"} requested_count=${selectedPackages?.size ?: current.modules.size} matched_count=${plan.items.size} selected=${plan.selectedItemCount} needs_selection=${plan.items.count { it.selection == BulkAssetSelection.NEEDS_USER }}"
                )
                plan
            }
        }

    fun setModuleUpdateIgnored(packageName: String, ignored: Boolean): Boolean =
        AppLog.withOperation("module_update_ignore", packageName) {
            synchronized(updateOperationLock) {
                // Only an update of this same package blocks the change; single updates of other
                // packages do not.
                if (
                    singleUpdates.packages.contains(packageName) ||
                    bulkUpdateInFlight ||
                    singleUpdates.selfReplacementStarted
                ) {
                    return@synchronized false
                }
                // Ignoring requires the module to be installed. Un-ignoring does not, so entries
                // for removed modules can still be cleared.
                if (ignored && current().modules.none { it.packageName == packageName }) {
                    return@synchronized false
                }
                try {
                    val ignoredPackages = ignoredUpdatesStore.setIgnored(packageName, ignored)
                    // The bulk plan was built from the old ignored set, so it is discarded.
                    update { it.copy(ignoredUpdatePackages = ignoredPackages, bulkPlan = null) }
                    val settled = current()
                    // The reminder is refreshed only when a catalog is loaded. Any catalog or
                    // detail fetch failure is reported as a network failure.
                    settled.moduleCatalog?.let { catalog ->
                        ModuleUpdateReminder(appContext).show(
                            BackgroundUpdateResult(
                                catalog = catalog,
                                availableUpdates = settled.modules.filter { module ->
                                    settled.updates[module.packageName]?.state == UpdateState.UPDATE_AVAILABLE
                                },
                                networkFailure = settled.moduleCatalogNetworkFailed ||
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

    fun reloadIgnoredUpdates() {
        val ignoredPackages = ignoredUpdatesStore.load()
        // Same reset as setModuleUpdateIgnored: a plan built from the old ignored set is dropped.
        update { it.copy(ignoredUpdatePackages = ignoredPackages, bulkPlan = null) }
    }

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
                // Checked up front so an unknown asset is rejected with its own reason. The index
                // is used only for logging.
                val selectedIndex = planItem.assets.indexOf(asset)
                if (selectedIndex < 0) {
                    AppLog.w("bulk_update_plan_selection_rejected", "reason=asset_not_in_plan package=$packageName")
                    return@synchronized false
                }
                // The plan can still refuse the selection and return null; that is reported
                // separately from the earlier checks.
                val selectedPlan = currentPlan.selectAsset(packageName, asset)
                if (selectedPlan == null) {
                    AppLog.w("bulk_update_plan_selection_rejected", "reason=invalid_plan_selection package=$packageName")
                    return@synchronized false
                }
                update { it.copy(bulkPlan = selectedPlan, bulkResult = null) }
                AppLog.i(
                    "bulk_update_plan_asset_selected",
                    "package=$packageName asset_index=$selectedIndex asset_name=${AppLog.sanitize(asset.name, 80)} asset_count=${planItem.assets.size}"
                )
                true
            }
        }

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

    private companion object
}
