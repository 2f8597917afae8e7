/*
 * Picks a stable target and a prerelease target from a catalog JSON object that holds release
 * arrays and latest-release pointer tags. rows turns each array into non-draft Rows tagged with
 * the channel of their source array. pointer resolves a pointer key to a matching row, or to a
 * bare release with no assets. select prefers the pointers and falls back to the rows. releaseOf
 * builds every result, converting assets through the caller's callback and choosing the channel.
 */
package io.github.rennetor.scopeview.data

import io.github.rennetor.scopeview.domain.ModuleAsset
import io.github.rennetor.scopeview.domain.OfficialCatalogRelease
import io.github.rennetor.scopeview.domain.ReleaseChannel

import org.json.JSONArray
import org.json.JSONObject

internal object VectorCatalogReleases {

    internal data class Row(
        val json: JSONObject,
        val tag: String,
        val group: ReleaseChannel
    )

    internal data class Targets(
        val stable: OfficialCatalogRelease?,
        val prerelease: OfficialCatalogRelease?
    )

    private fun rows(
        root: JSONObject,
        key: String,
        group: ReleaseChannel
    ): List<Row> {
        val array = root.optJSONArray(key) ?: return emptyList()
        return (0 until array.length()).mapNotNull { index ->
            val item = array.optJSONObject(index) ?: return@mapNotNull null
            if (item.optBoolean("isDraft", false)) return@mapNotNull null
            // The tag comes from tagName, then id, then name. text accepts only non-blank strings,
            // so a numeric id is skipped, and a row with none of the three is dropped.
            val tag = item.text("tagName") ?: item.text("id") ?: item.text("name")
                ?: return@mapNotNull null
            Row(item, tag, group)
        }
    }

    fun select(
        root: JSONObject,
        assets: (JSONArray?) -> List<ModuleAsset>
    ): Targets {
        val stableRows = rows(root, "releases", ReleaseChannel.STABLE)
        val betaRows = rows(root, "betaReleases", ReleaseChannel.BETA)
        val latestStable = pointer(
            root,
            betaRows,
            stableRows,
            assets,
            "latestRelease",
            ReleaseChannel.STABLE
        )
        val latestBeta = pointer(
            root,
            betaRows,
            stableRows,
            assets,
            "latestBetaRelease",
            ReleaseChannel.BETA
        )
        // Rows marked isPrerelease are left out, unless that leaves nothing, in which case all
        // stable rows are kept.
        val finalStable = stableRows.filterNot { it.json.optBoolean("isPrerelease", false) }
            .ifEmpty { stableRows }

        val hasBetaRows = betaRows.isNotEmpty()
        // Stable rows win duplicate tags because they come first. The sort is stable, and tags
        // without a numeric code sort last, for example 120-a, 95-b, then v1. Without beta rows,
        // JSON order is kept unsorted.
        val combinedRows = if (hasBetaRows) {
            val seen = HashSet<String>()
            (stableRows + betaRows)
                .filter { seen.add(it.tag) }
                .sortedByDescending { code(it.tag) ?: Long.MIN_VALUE }
        } else {
            stableRows
        }
        val preferredStable = latestStable ?: finalStable.firstOrNull()?.let {
            releaseOf(assets, it)
        }
        // Both pointers always have numeric codes, so the higher one wins, for example stable 200
        // over beta 150. On a tie, maxByOrNull keeps the stable pointer.
        val preferredPrerelease = listOfNotNull(latestStable, latestBeta)
            .maxByOrNull { code(it.tag) ?: Long.MIN_VALUE }
            ?: combinedRows.firstOrNull()?.let { releaseOf(assets, it) }
        return Targets(
            stable = preferredStable,
            prerelease = preferredPrerelease
        )
    }

    private fun releaseOf(
        assets: (JSONArray?) -> List<ModuleAsset>,
        row: Row
    ): OfficialCatalogRelease {
        return OfficialCatalogRelease(
            tag = row.tag,
            assets = assets(row.json.optJSONArray("releaseAssets")),
            channel = when {
                // The source group is checked first, so a BETA-group row is never NIGHTLY, even
                // when marked isLatestSnapshot.
                row.group == ReleaseChannel.BETA -> ReleaseChannel.BETA
                row.json.optBoolean("isLatestSnapshot") -> ReleaseChannel.NIGHTLY
                row.json.optBoolean("isPrerelease") ||
                    row.json.optBoolean("isLatestBeta") -> ReleaseChannel.BETA
                else -> ReleaseChannel.STABLE
            }
        )
    }

    private fun pointer(
        root: JSONObject,
        betaRows: List<Row>,
        stableRows: List<Row>,
        assets: (JSONArray?) -> List<ModuleAsset>,
        key: String,
        fallbackChannel: ReleaseChannel
    ): OfficialCatalogRelease? {
        // A pointer tag without a numeric prefix, such as v1.2, yields no pointer.
        val tag = root.text(key)?.takeIf { code(it) != null } ?: return null
        val row = if (fallbackChannel == ReleaseChannel.BETA) {
            (betaRows + stableRows).firstOrNull { it.tag == tag }
        } else {
            stableRows.firstOrNull { it.tag == tag }
        }
        row?.let {
            // A beta pointer may match a stable row. That row is relabelled BETA so releaseOf
            // reports the beta channel.
            return releaseOf(assets, if (fallbackChannel == ReleaseChannel.BETA) it.copy(group = fallbackChannel) else it)
        }
        return OfficialCatalogRelease(tag, emptyList(), fallbackChannel)
    }

    private fun JSONObject.text(key: String): String? = (opt(key) as? String)
        ?.takeIf(String::isNotBlank)

    // Reads the numeric version code that prefixes a tag before its first dash.
    internal fun code(tag: String): Long? {
        // No dash, or a dash at index 0, gives null, as with 123 or -5. 12-rc gives 12.
        val dash = tag.indexOf('-').takeIf { it > 0 } ?: return null
        return tag.substring(0, dash).toLongOrNull()
    }
}
