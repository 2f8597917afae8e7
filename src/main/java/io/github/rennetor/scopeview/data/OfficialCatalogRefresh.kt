/*
 * Picks the official module catalog snapshot for a refresh and fills a root-read catalog with
 * assets from official entries fetched earlier. resolve tries the manager's cache, then the
 * network, then the existing cache, and tags each fresh snapshot with a source constant and a
 * timestamp. The caller's networkMerge parses both the root JSON and the network body.
 * mergeOfficialDetails relies on two fill overloads: one for a tag with its asset list, one for a
 * whole vector release.
 */
package io.github.rennetor.scopeview.data

import io.github.rennetor.scopeview.AppLog
import io.github.rennetor.scopeview.domain.ModuleAsset
import io.github.rennetor.scopeview.domain.OfficialCatalogEntry
import io.github.rennetor.scopeview.domain.OfficialCatalogRelease
import io.github.rennetor.scopeview.domain.OfficialModuleCatalog
import io.github.rennetor.scopeview.domain.ReleaseChannel

object OfficialCatalogRefresh {
    const val SOURCE_MANAGER_CACHE = "LSP_MANAGER_REPO_CACHE"
    const val SOURCE_OFFICIAL_REPOSITORY = "OFFICIAL_REPOSITORY"

    /**
     * The manager's own cache, read through root, comes first; without it the repository is
     * fetched over HTTPS; when that fails too, the existing cache is kept. Only the manager's
     * settings give a channel that is not defaulted.
     */
    fun resolve(
        rootResult: RootModuleCatalogResult,
        existingCache: OfficialCatalogSnapshot?,
        networkFetcher: (ReleaseChannel) -> String?,
        networkMerge: (String, ReleaseChannel) -> OfficialModuleCatalog,
        now: Long,
    ): OfficialCatalogRefreshResult {
        val root = rootResult as? RootModuleCatalogResult.Success
        // Channel precedence is the root's channel, then the cached catalog's preferred channel,
        // then STABLE; with no root and a cache on BETA, the network is asked for BETA.
        val channel = root?.releaseChannel ?: existingCache?.catalog?.preferredChannel ?: ReleaseChannel.STABLE
        // False whenever the root read succeeded, even if its JSON then fails to parse, so a
        // network snapshot taken after that also carries false; without a root result the cache's
        // flag is inherited, and true is used when there is no cache.
        val channelDefaulted = if (root != null) false else existingCache?.channelDefaulted ?: true
        // The manager's repo.json has the repository's modules.json format.
        val rootCatalog = root?.json?.let { json ->
            runCatching { networkMerge(json, channel) }
                .onFailure { AppLog.w("module_catalog_cache_invalid", "reason=${it.javaClass.simpleName}") }
                .getOrNull()
        }
        if (root != null && rootCatalog != null) {
            return OfficialCatalogRefreshResult.Success(
                OfficialCatalogSnapshot(rootCatalog, SOURCE_MANAGER_CACHE, root.modifiedAtMillis, channelDefaulted),
                networkFailed = false,
            )
        }
        // A null body skips merging; an exception from the fetcher or the merge is logged and
        // becomes null, so the cache fallback below still runs.
        val networkCatalog = runCatching { networkFetcher(channel)?.let { body -> networkMerge(body, channel) } }
            .onFailure { AppLog.w("module_catalog_network_failed", "reason=${it.javaClass.simpleName}") }
            .getOrNull()
        if (networkCatalog != null) {
            return OfficialCatalogRefreshResult.Success(
                OfficialCatalogSnapshot(networkCatalog, SOURCE_OFFICIAL_REPOSITORY, now, channelDefaulted),
                networkFailed = false,
            )
        }
        if (existingCache != null) {
            // The cache is returned as it is, keeping its old source and timestamp; only
            // networkFailed marks that this refresh got nothing new.
            return OfficialCatalogRefreshResult.Success(existingCache, networkFailed = true)
        }
        // A root failure keeps its own reason; any other result without JSON is NOT_FOUND; JSON
        // that was present but failed to parse is INVALID_RESPONSE.
        val reason = when {
            rootResult is RootModuleCatalogResult.Failure -> rootResult.reason
            root?.json == null -> RootModuleCatalogResult.Reason.NOT_FOUND
            else -> RootModuleCatalogResult.Reason.INVALID_RESPONSE
        }
        return OfficialCatalogRefreshResult.Failure(reason, networkFailed = true)
    }

    /**
     * Keeps the package set, tags and channel of rootCatalog. Where an official entry carries the
     * same tag for a channel, its assets fill a release that has none, so details fetched earlier
     * survive a catalog that lists tags only.
     */
    fun mergeOfficialDetails(
        rootCatalog: OfficialModuleCatalog,
        officialVisibleEntries: Map<String, OfficialCatalogEntry>,
    ): OfficialModuleCatalog = rootCatalog.copy(
        entries = rootCatalog.entries.mapValues { (packageName, entry) ->
            val official = officialVisibleEntries[packageName] ?: return@mapValues entry
            entry.copy(
                assets = fill(entry.latestRelease, entry.assets, official.latestRelease, official.assets),
                betaAssets = fill(entry.latestBetaRelease, entry.betaAssets, official.latestBetaRelease, official.betaAssets),
                snapshotAssets = fill(
                    entry.latestSnapshotRelease,
                    entry.snapshotAssets,
                    official.latestSnapshotRelease,
                    official.snapshotAssets,
                ),
                vectorStableRelease = fill(entry.vectorStableRelease, official.vectorStableRelease),
                vectorPrereleaseRelease = fill(entry.vectorPrereleaseRelease, official.vectorPrereleaseRelease),
            )
        }
    )

    /**
     * Example: entry tag "v2" with no assets and official tag "v2" with one APK gives that APK; if
     * the tags differ, or the entry already has assets, the entry's list is kept.
     */
    private fun fill(tag: String?, assets: List<ModuleAsset>, officialTag: String?, officialAssets: List<ModuleAsset>) =
        if (assets.isEmpty() && tag != null && tag == officialTag) officialAssets else assets

    /**
     * A null release stays null; a null official release has no tag to match, so the assets stay
     * as they are.
     */
    private fun fill(release: OfficialCatalogRelease?, official: OfficialCatalogRelease?) =
        release?.copy(assets = fill(release.tag, release.assets, official?.tag, official?.assets.orEmpty()))
}
