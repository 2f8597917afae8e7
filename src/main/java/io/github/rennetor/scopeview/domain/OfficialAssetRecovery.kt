/*
 * Matches a known asset to one in a refreshed listing and tells whether the match brings a
 * download URL the original lacked.
 */
package io.github.rennetor.scopeview.domain

object OfficialAssetRecovery {

    fun select(
        original: ModuleAsset,
        refreshed: List<ModuleAsset>,
        channel: ReleaseChannel,
        allowRenamedSingle: Boolean
    ): ModuleAsset? {
        val namesakes = refreshed.filter { asset -> asset.name == original.name }
        return when {
            namesakes.size == 1 -> namesakes.single()
            // Two or more same-named assets are ambiguous, so the result is null rather than
            // falling through to the renamed-asset rule.
            namesakes.isNotEmpty() -> null
            // No asset with the original name: accept a lone renamed asset only on the stable channel
            allowRenamedSingle && channel == ReleaseChannel.STABLE -> refreshed.singleOrNull()
            else -> null
        }
    }

    fun hasNewDownloadLocation(original: ModuleAsset, refreshed: ModuleAsset): Boolean {
        // Null and blank URLs are dropped first, so a blank fallback never counts as a new
        // location.
        val originalLocations = downloadLocations(original)
        return downloadLocations(refreshed).any { location -> location !in originalLocations }
    }

    private fun downloadLocations(asset: ModuleAsset): Set<String> = listOfNotNull(
        asset.downloadUrl,
        asset.fallbackDownloadUrl
    ).filter(String::isNotBlank).toSet()
}
