/*
 * Holds one module's planned upgrade and rejects any self-contradicting combination when it is
 * built. It fails on a blank tag, a target that is not newer, or a selection state that disagrees
 * with the chosen asset.
 */
package io.github.rennetor.scopeview.domain

data class BulkUpdatePlanItem(
    val module: InstalledModule,
    val releaseTag: String,
    val expectedVersionCode: Long,
    val assets: List<ModuleAsset>,
    val selectedAsset: ModuleAsset?,
    val selection: BulkAssetSelection,
    val expectedVersionName: String? = null,
    val releaseChannel: ReleaseChannel = ReleaseChannel.STABLE,
) {
    init {
        require(releaseTag.isNotBlank())
        val installedVersion = VersionIdentity(module.versionCode, module.versionName)
        val targetVersion = VersionIdentity(expectedVersionCode, expectedVersionName)
        // An item exists only when ReleaseVersionPolicy reports the target code and name as newer
        // than the installed ones.
        require(ReleaseVersionPolicy.isNewer(installedVersion, targetVersion))
        when (selection) {
            BulkAssetSelection.AUTOMATIC_SINGLE, BulkAssetSelection.SELECTED_BY_USER -> {
                // Chosen states need an asset taken from this release's own list, while pending or
                // skipped states must leave it null.
                require(selectedAsset != null && selectedAsset in assets)
            }

            BulkAssetSelection.NEEDS_USER, BulkAssetSelection.SKIPPED -> {
                require(selectedAsset == null)
            }
        }
        require(assets.isNotEmpty() || selection in setOf(BulkAssetSelection.NEEDS_USER, BulkAssetSelection.SKIPPED))
        // The planner auto-selects a lone stable asset, so that case may not be left as
        // NEEDS_USER, but other channels may still ask the user.
        require(assets.size != 1 || selection != BulkAssetSelection.NEEDS_USER || releaseChannel != ReleaseChannel.STABLE)
    }
}
