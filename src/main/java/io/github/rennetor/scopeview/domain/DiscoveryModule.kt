/*
 * Models a discovered module and resolves, per release channel, which tag, time and release entry
 * to show. Plain channels read the stored latest-release fields. Vector channels go through
 * vectorTarget, which uses the stored vector releases or derives a choice from the stable and beta
 * tags. selectedRelease and versionKey walk channelFallbackOrder the same way, so for plain
 * channels both settle on the same tag.
 */
package io.github.rennetor.scopeview.domain

data class DiscoveryModule(
    val packageName: String,
    val title: String,
    val summary: String,
    val authors: List<String> = emptyList(),
    val scope: List<String>? = null,
    val createdAtMillis: Long? = null,
    val latestRelease: String? = null,
    val latestBetaRelease: String? = null,
    val latestSnapshotRelease: String? = null,
    val latestReleaseTimeMillis: Long? = null,
    val latestBetaReleaseTimeMillis: Long? = null,
    val latestSnapshotReleaseTimeMillis: Long? = null,
    val releases: List<DiscoveryRelease> = emptyList(),
    val url: String? = null,
    val homepageUrl: String? = null,
    val sourceUrl: String? = null,
    val readmeHtml: String? = null,
    val starCount: Long? = null,
    val contributors: List<DiscoveryAuthor> = emptyList(),
    val vectorStableRelease: OfficialCatalogRelease? = null,
    val vectorPrereleaseRelease: OfficialCatalogRelease? = null,
    val vectorSelectionKnown: Boolean = false,
) {
    /**
     * Blank tags become null, so callers such as the fallback loops skip them like missing ones.
     */
    internal fun tagFor(channel: ReleaseChannel): String? = when (channel) {
        ReleaseChannel.STABLE -> latestRelease
        ReleaseChannel.BETA -> latestBetaRelease
        ReleaseChannel.NIGHTLY -> latestSnapshotRelease
        ReleaseChannel.VECTOR_STABLE,
        ReleaseChannel.VECTOR_PRERELEASE,
        -> vectorTarget(channel)?.tag
    }?.takeIf { it.isNotBlank() }

    /**
     * Vector channels take their time from the resolved release, because no stored time fields
     * exist for them.
     */
    internal fun timeFor(channel: ReleaseChannel): Long? = when (channel) {
        ReleaseChannel.STABLE -> latestReleaseTimeMillis
        ReleaseChannel.BETA -> latestBetaReleaseTimeMillis
        ReleaseChannel.NIGHTLY -> latestSnapshotReleaseTimeMillis
        ReleaseChannel.VECTOR_STABLE,
        ReleaseChannel.VECTOR_PRERELEASE,
        -> selectedRelease(channel)?.publishedAtMillis
    }

    fun selectedRelease(channel: ReleaseChannel): DiscoveryRelease? {
        if (channel.isVector) {
            val selected = vectorTarget(channel) ?: return null
            // Prefers an entry matching both tag and channel, then accepts any entry with the same
            // tag.
            val selectedRelease = releases.firstOrNull { item ->
                item.tag == selected.tag && item.channel == selected.channel
            } ?: releases.firstOrNull { item -> item.tag == selected.tag }
            if (selectedRelease == null) {
                // No release entry for the tag: build a placeholder with empty notes, and
                // time 0 when no channel time is known.
                return DiscoveryRelease(
                    tag = selected.tag,
                    title = selected.tag,
                    publishedAtMillis = timeFor(selected.channel) ?: 0L,
                    channel = selected.channel,
                    notesHtml = "",
                    notesSummary = "",
                    assets = selected.assets,
                )
            }
            // Reports the catalog's channel, and uses the catalog's assets unless that list is
            // empty.
            return selectedRelease.copy(
                channel = selected.channel,
                assets = selected.assets.ifEmpty { selectedRelease.assets },
            )
        }
        // The first channel in the fallback order that has a non-blank tag decides the result,
        // whether or not a release entry exists for it.
        for (selectedChannel in channelFallbackOrder(channel)) {
            val selectedTag = tagFor(selectedChannel) ?: continue
            val selectedRelease = releases.firstOrNull { item ->
                item.channel == selectedChannel && item.tag == selectedTag
            } ?: releases.firstOrNull { item -> item.tag == selectedTag }
            if (selectedRelease == null) {
                return DiscoveryRelease(
                    tag = selectedTag,
                    title = selectedTag,
                    publishedAtMillis = timeFor(selectedChannel) ?: 0L,
                    channel = selectedChannel,
                    notesHtml = "",
                    notesSummary = "",
                )
            }
            // A non-positive entry time falls back to the channel's stored time, then to 0; for
            // example, an entry time of 0 with a stored beta time of 5000 gives 5000.
            val resolvedTime = selectedRelease.publishedAtMillis.takeIf { it > 0L }
                ?: timeFor(selectedChannel) ?: 0L
            return selectedRelease.copy(publishedAtMillis = resolvedTime, channel = selectedChannel)
        }
        return null
    }

    /**
     * Returns the same tag that selectedRelease would use, without building a release.
     */
    fun versionKey(channel: ReleaseChannel): String? {
        if (channel.isVector) {
            return vectorTarget(channel)?.tag
        }
        for (selectedChannel in channelFallbackOrder(channel)) {
            val tag = tagFor(selectedChannel) ?: continue
            return tag
        }
        return null
    }

    private fun vectorTarget(channel: ReleaseChannel): OfficialCatalogRelease? {
        // When the selection is known, the stored field is returned even if it is null, with no
        // derivation.
        return if (vectorSelectionKnown) {
            if (channel == ReleaseChannel.VECTOR_STABLE) vectorStableRelease else vectorPrereleaseRelease
        } else {
            // Without a known vector selection, derive it from the stable and beta tags.
            OfficialCatalogEntry(
                latestRelease,
                emptyList(),
                latestBetaRelease,
            ).selectRelease(channel)
        }
    }
}
