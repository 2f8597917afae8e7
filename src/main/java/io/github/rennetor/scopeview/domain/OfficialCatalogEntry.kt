/*
 * Holds one module's release tags and assets for each channel and picks the release to offer for a
 * preferred channel. For non-vector channels it tries the candidate channels in order, from
 * nightly to beta to stable, and takes the first non-blank tag. For vector channels it returns the
 * stored vector releases when vectorSelectionKnown is set. Otherwise it builds the result from the
 * stable and beta tags.
 */
package io.github.rennetor.scopeview.domain

data class OfficialCatalogEntry(
    val latestRelease: String?,
    val assets: List<ModuleAsset>,
    val latestBetaRelease: String? = null,
    val betaAssets: List<ModuleAsset> = emptyList(),
    val latestSnapshotRelease: String? = null,
    val snapshotAssets: List<ModuleAsset> = emptyList(),
    val vectorStableRelease: OfficialCatalogRelease? = null,
    val vectorPrereleaseRelease: OfficialCatalogRelease? = null,
    val vectorSelectionKnown: Boolean = false,
) {
    fun selectRelease(preferredChannel: ReleaseChannel): OfficialCatalogRelease? {
        if (preferredChannel.isVector) {
            // When this flag is set, the stored vector release is returned as is, even if it is
            // null, with no fallback to the other tags.
            if (vectorSelectionKnown) {
                return if (preferredChannel == ReleaseChannel.VECTOR_STABLE) {
                    vectorStableRelease
                } else {
                    vectorPrereleaseRelease
                }
            }
            // This recursive call cannot loop, because STABLE takes the non-vector path below.
            val stable = selectRelease(ReleaseChannel.STABLE)
            if (preferredChannel == ReleaseChannel.VECTOR_STABLE) return stable
            val beta = latestBetaRelease?.takeIf { it.isNotBlank() }?.let {
                OfficialCatalogRelease(
                    tag = it,
                    assets = betaAssets,
                    channel = ReleaseChannel.BETA,
                )
            }
            // Returns whichever of stable and beta has the higher version code, so with codes 100
            // and 120 the beta wins. A tag that gives no code ranks lowest, and on a tie
            // maxByOrNull keeps the first element, which is stable.
            return listOfNotNull(stable, beta).maxByOrNull { release ->
                ReleaseVersionPolicy.officialVersionCode(release.tag) ?: Long.MIN_VALUE
            }
        }

        // For example, BETA with a blank beta tag falls back to the stable release.
        val candidates = when (preferredChannel) {
            ReleaseChannel.STABLE -> listOf(ReleaseChannel.STABLE)
            ReleaseChannel.BETA -> listOf(ReleaseChannel.BETA, ReleaseChannel.STABLE)
            ReleaseChannel.NIGHTLY -> listOf(ReleaseChannel.NIGHTLY, ReleaseChannel.BETA, ReleaseChannel.STABLE)
            ReleaseChannel.VECTOR_STABLE,
            ReleaseChannel.VECTOR_PRERELEASE,
            -> error("Vector selection handled above")
        }
        for (channel in candidates) {
            val tag = when (channel) {
                ReleaseChannel.STABLE -> latestRelease
                ReleaseChannel.BETA -> latestBetaRelease
                ReleaseChannel.NIGHTLY -> latestSnapshotRelease
                ReleaseChannel.VECTOR_STABLE,
                ReleaseChannel.VECTOR_PRERELEASE,
                -> null
            }
            // Null and blank tags both count as absent, so the loop moves on to the next channel;
            // the method returns null only when every candidate is absent.
            if (!tag.isNullOrBlank()) {
                val releaseAssets = when (channel) {
                    ReleaseChannel.STABLE -> assets
                    ReleaseChannel.BETA -> betaAssets
                    ReleaseChannel.NIGHTLY -> snapshotAssets
                    ReleaseChannel.VECTOR_STABLE,
                    ReleaseChannel.VECTOR_PRERELEASE,
                    -> emptyList()
                }
                return OfficialCatalogRelease(
                    tag = tag,
                    assets = releaseAssets,
                    channel = channel,
                )
            }
        }
        return null
    }
}
