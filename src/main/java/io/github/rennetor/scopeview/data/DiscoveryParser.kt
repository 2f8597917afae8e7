/*
 * Turns the repository's JSON into DiscoveryModule values. parseCatalog and parseDetails both
 * decode each module object through parseModule, which reads the three release lists, the
 * collaborators and the vector release choice. mergeDetail then lays a detail result over a
 * catalog row. Every field read goes through text, so a value that is not a string counts as
 * missing, and so does a blank one.
 */
package io.github.rennetor.scopeview.data

import android.text.Html
import io.github.rennetor.scopeview.domain.DiscoveryAuthor
import io.github.rennetor.scopeview.domain.DiscoveryModule
import io.github.rennetor.scopeview.domain.DiscoveryRelease
import io.github.rennetor.scopeview.domain.ModuleAsset
import io.github.rennetor.scopeview.domain.ReleaseChannel
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads the repository's modules.json (an array of modules) and module/<pkg>.json (one module) into
 * DiscoveryModule. A module's "name" is its package name and "description" its title.
 */
object DiscoveryParser {
    /**
     * Throws when the body is not a JSON array. Entries that are not objects or have no package
     * name are skipped.
     */
    fun parseCatalog(body: String): List<DiscoveryModule> {
        // JSONArray throws on a body that is not an array, and nothing here catches it, so the
        // caller sees the error; a parsed module that comes back null is simply dropped.
        val array = JSONArray(body)
        return (0 until array.length()).mapNotNull { index -> array.optJSONObject(index)?.let(::parseModule) }
    }

    /** A release's descriptionHTML as plain text. */
    fun notesText(html: String): String = Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT).toString().trim()

    /**
     * Null when the body is not a module object or names another package.
     */
    fun parseDetails(packageName: String, body: String): DiscoveryModule? =
        runCatching { parseModule(JSONObject(body)) }.getOrNull()?.takeIf { it.packageName == packageName }

    /**
     * The catalog keeps the tags, times and summary it was read with; the detail adds the fields
     * a catalog row may lack (README, full release list, contributors, links, stars).
     */
    fun mergeDetail(base: DiscoveryModule, detail: DiscoveryModule): DiscoveryModule = base.copy(
        readmeHtml = detail.readmeHtml ?: base.readmeHtml,
        releases = detail.releases.ifEmpty { base.releases },
        contributors = detail.contributors.ifEmpty { base.contributors },
        authors = detail.authors.ifEmpty { base.authors },
        scope = base.scope ?: detail.scope,
        url = detail.url ?: base.url,
        homepageUrl = detail.homepageUrl ?: base.homepageUrl,
        sourceUrl = detail.sourceUrl ?: base.sourceUrl,
        starCount = detail.starCount ?: base.starCount,
    )

    /**
     * Keeps only .apk assets with an https download URL, the only ones the downloader accepts.
     */
    internal fun parseAssets(array: JSONArray?): List<ModuleAsset> {
        array ?: return emptyList()
        return (0 until array.length()).mapNotNull { index ->
            val asset = array.optJSONObject(index) ?: return@mapNotNull null
            val name = asset.text("name") ?: return@mapNotNull null
            val url = asset.text("downloadUrl") ?: return@mapNotNull null
            if (!name.endsWith(".apk", ignoreCase = true) || !url.startsWith("https://")) return@mapNotNull null
            ModuleAsset(name, url, asset.optLong("size", 0L), asset.text("contentType"))
        }
    }

    private fun parseModule(json: JSONObject): DiscoveryModule? {
        // Without a non-blank string "name" the object is not a module: parseCatalog skips it and
        // parseDetails returns null.
        val packageName = json.text("name") ?: return null
        // Stable rows come first, then beta, then snapshot; timeOf takes the first row with a
        // matching tag, so a tag listed twice gets the time of its earliest list.
        val releases = releaseRows(json, "releases", ReleaseChannel.STABLE) +
            releaseRows(json, "betaReleases", ReleaseChannel.BETA) +
            releaseRows(json, "snapshotReleases", ReleaseChannel.NIGHTLY)
        val latestRelease = json.text("latestRelease")
        val latestBetaRelease = json.text("latestBetaRelease")
        val latestSnapshotRelease = json.text("latestSnapshotRelease")
        // Gives null when the tag is null or no row carries it, e.g. latestRelease "v2" with no
        // "v2" row.
        fun timeOf(tag: String?) = tag?.let { releases.firstOrNull { release -> release.tag == it }?.publishedAtMillis }
        val contributors = json.optJSONArray("collaborators")?.let { array ->
            (0 until array.length()).mapNotNull { index ->
                val item = array.optJSONObject(index) ?: return@mapNotNull null
                val login = item.text("login")
                // The display name falls back to the login, so {"login":"x"} becomes
                // DiscoveryAuthor("x", "x"); an entry with neither is skipped.
                DiscoveryAuthor(login, item.text("name") ?: login ?: return@mapNotNull null)
            }
        }.orEmpty()
        // The same asset filter is used for the vector choice, so only https .apk assets can reach
        // it.
        val vector = VectorCatalogReleases.select(json, ::parseAssets)
        // Scope keeps only string elements, and starCount is null only when the key is absent; a
        // present value that is not a number reads as 0 through optLong.
        return DiscoveryModule(
            packageName = packageName,
            title = json.text("description") ?: packageName,
            summary = json.text("summary").orEmpty(),
            authors = contributors.map { it.displayName },
            scope = json.optJSONArray("scope")?.let { array -> (0 until array.length()).mapNotNull { array.opt(it) as? String } },
            createdAtMillis = millis(json.text("createdAt")),
            latestRelease = latestRelease,
            latestBetaRelease = latestBetaRelease,
            latestSnapshotRelease = latestSnapshotRelease,
            latestReleaseTimeMillis = timeOf(latestRelease),
            latestBetaReleaseTimeMillis = timeOf(latestBetaRelease),
            latestSnapshotReleaseTimeMillis = timeOf(latestSnapshotRelease),
            releases = releases,
            url = json.text("url"),
            homepageUrl = json.text("homepageUrl"),
            sourceUrl = json.text("sourceUrl"),
            readmeHtml = json.text("readmeHTML"),
            starCount = if (json.has("stargazerCount")) json.optLong("stargazerCount") else null,
            contributors = contributors,
            vectorStableRelease = vector.stable,
            vectorPrereleaseRelease = vector.prerelease,
            vectorSelectionKnown = true,
        )
    }

    /**
     * A prerelease in the stable list counts as beta.
     */
    private fun releaseRows(json: JSONObject, key: String, channel: ReleaseChannel): List<DiscoveryRelease> {
        val array = json.optJSONArray(key) ?: return emptyList()
        return (0 until array.length()).mapNotNull { index ->
            val item = array.optJSONObject(index) ?: return@mapNotNull null
            // A release row without a tag is dropped, because timeOf and the latest-release fields
            // match rows by tag.
            val tag = item.text("tagName") ?: return@mapNotNull null
            val notes = item.text("descriptionHTML").orEmpty()
            // A missing or unreadable publishedAt becomes 0, and notesSummary is the plain text of
            // the same HTML kept in notesHtml.
            DiscoveryRelease(
                tag = tag,
                title = item.text("name") ?: tag,
                publishedAtMillis = millis(item.text("publishedAt")) ?: 0L,
                channel = if (channel == ReleaseChannel.STABLE && item.optBoolean("isPrerelease")) ReleaseChannel.BETA else channel,
                notesHtml = notes,
                notesSummary = notesText(notes),
                assets = parseAssets(item.optJSONArray("releaseAssets")),
            )
        }
    }

    /**
     * Any text that Instant.parse rejects gives null instead of throwing, so one bad timestamp
     * never fails the whole module.
     */
    private fun millis(value: String?): Long? = value?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }

    /**
     * Numbers, booleans, JSON null and blank strings all read as absent, e.g. "name": 123 or
     * "name": "  " gives null.
     */
    private fun JSONObject.text(key: String): String? = (opt(key) as? String)?.takeIf(String::isNotBlank)
}
