/*
 * Holds each module's asset choice for a bulk update. selectAsset and skip return an updated copy,
 * or null when no item has that package name, and leave the original unchanged. isReady then
 * reports whether any item still needs the user to choose.
 */
package io.github.rennetor.scopeview.domain

data class BulkUpdatePlan(
    val items: List<BulkUpdatePlanItem>,
) {
    /**
     * An empty plan counts as ready.
     */
    val isReady: Boolean get() = items.none { it.selection == BulkAssetSelection.NEEDS_USER }
    /**
     * Counts items with an asset chosen. Skipping clears selectedAsset, so skipped items never
     * count.
     */
    val selectedItemCount: Int get() = items.count { it.selectedAsset != null }

    fun selectAsset(packageName: String, asset: ModuleAsset): BulkUpdatePlan? {
        val index = items.indexOfFirst { it.module.packageName == packageName }
        // Also returns null when the asset is not among that item's offered assets, and only the
        // first matching item changes.
        if (index < 0 || asset !in items[index].assets) return null
        return copy(items = items.mapIndexed { i, item ->
            if (i == index) item.copy(
                selectedAsset = asset,
                selection = BulkAssetSelection.SELECTED_BY_USER,
            ) else item
        })
    }

    fun skip(packageName: String): BulkUpdatePlan? {
        val index = items.indexOfFirst { it.module.packageName == packageName }
        if (index < 0) return null
        return copy(items = items.mapIndexed { i, item ->
            if (i == index) item.copy(selectedAsset = null, selection = BulkAssetSelection.SKIPPED) else item
        })
    }
}
