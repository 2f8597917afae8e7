/*
 * Turns installed modules and their update lookups into an ordered bulk plan. Each module goes
 * through checks that silently drop it when data is missing or inconsistent. Survivors become
 * BulkUpdatePlanItem values whose selection comes from the asset list, and the list is then
 * deduplicated by package and sorted.
 */
package io.github.rennetor.scopeview.domain

object BulkUpdatePlanner {

    fun create(
        modules: Iterable<InstalledModule>,
        updates: Map<String, ModuleUpdate>,
        selfPackageName: String? = null,
        selectedPackages: Set<String>? = null,
    ): BulkUpdatePlan {
        // A null selectedPackages keeps every module, while an empty set keeps none.
        val items = modules.asSequence()
            .filter { module -> selectedPackages == null || module.packageName in selectedPackages }
            .mapNotNull { module ->
                val update = updates[module.packageName] ?: return@mapNotNull null
                // Missing fields drop the module instead of throwing, and the tag must also parse
                // as an official version.
                val releaseVersionCode = update.expectedVersionCode ?: return@mapNotNull null
                val releaseTag = update.releaseTag ?: return@mapNotNull null
                if (releaseTag.isBlank()) return@mapNotNull null
                val tagVersion = ReleaseVersionPolicy.officialVersion(releaseTag) ?: return@mapNotNull null
                // When the update carries no name, the name parsed from the tag is used.
                val releaseVersionName = update.expectedVersionName ?: tagVersion.versionName
                // The tag and the update must agree on the code. For example, a tag parsing to
                // code 120 with an expected code of 121 is dropped.
                if (update.state != UpdateState.UPDATE_AVAILABLE || tagVersion.versionCode != releaseVersionCode) {
                    return@mapNotNull null
                }
                // This repeats the item's own newer-version requirement, so a stale module is
                // skipped rather than making the BulkUpdatePlanItem constructor throw.
                if (
                    !ReleaseVersionPolicy.isNewer(
                        VersionIdentity(module.versionCode, module.versionName),
                        VersionIdentity(releaseVersionCode, releaseVersionName),
                    )
                ) {
                    return@mapNotNull null
                }
                val assets = update.assets.toList()
                // Only exactly one asset on STABLE is picked automatically. Zero assets, several
                // assets, or one asset on another channel leave it null and yield NEEDS_USER.
                val selectedAsset = assets.singleOrNull()?.takeIf {
                    update.releaseChannel == ReleaseChannel.STABLE
                }
                BulkUpdatePlanItem(
                    module = module,
                    releaseTag = releaseTag,
                    expectedVersionCode = releaseVersionCode,
                    assets = assets,
                    selectedAsset = selectedAsset,
                    selection = if (selectedAsset == null) {
                        BulkAssetSelection.NEEDS_USER
                    } else {
                        BulkAssetSelection.AUTOMATIC_SINGLE
                    },
                    expectedVersionName = releaseVersionName,
                    releaseChannel = update.releaseChannel,
                )
            }
            .distinctBy { it.module.packageName }
            .sortedWith(
                compareBy<BulkUpdatePlanItem> { it.module.packageName == selfPackageName }
                    .thenBy { it.module.packageName },
            )
            .toList()

        return BulkUpdatePlan(items)
    }
}
