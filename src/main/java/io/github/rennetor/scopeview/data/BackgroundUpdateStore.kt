/*
 * Persists background-update settings and a trimmed copy of the official catalog as JSON in a
 * private SharedPreferences file. saveCatalog writes one entry per installed module the catalog
 * knows, storing tags as strings and vector releases as small objects. catalog() reads them back
 * with empty asset lists, so the stored copy keeps only tags and channels. The enabled setter,
 * catalog reads and writes, and withEnabled share one lock across all instances, so a background
 * save can compare against the stored channel and write before another writer steps in.
 */
package io.github.rennetor.scopeview.data

import android.content.Context
import io.github.rennetor.scopeview.domain.InstalledModule
import io.github.rennetor.scopeview.domain.ModuleAsset
import io.github.rennetor.scopeview.domain.OfficialCatalogEntry
import io.github.rennetor.scopeview.domain.OfficialCatalogRelease
import io.github.rennetor.scopeview.domain.OfficialModuleCatalog
import io.github.rennetor.scopeview.domain.ReleaseChannel
import org.json.JSONArray
import org.json.JSONObject

class BackgroundUpdateStore(context: Context) {
    private val preferences = context.getSharedPreferences("background_updates", Context.MODE_PRIVATE)

    /**
     * Defaults to true, so background checks stay on until switched off. The setter commits under
     * the shared lock, so it waits for any running withEnabled block to finish.
     */
    var enabled: Boolean
        get() = preferences.getBoolean("enabled", true)
        set(value) {
            synchronized(lock) {
                preferences.edit().putBoolean("enabled", value).commit()
            }
        }

    /**
     * Reads 0 when no attempt has been recorded.
     */
    val lastCatalogAttemptAtMillis: Long
        get() = preferences.getLong("last_catalog_attempt", 0L)

    /**
     * Returns null when nothing is stored or when any part fails to parse, because runCatching
     * turns a missing key, malformed JSON or an unknown enum name into null.
     */
    fun catalog(): OfficialModuleCatalog? = synchronized(lock) {
        val encoded = preferences.getString("catalog", null) ?: return@synchronized null
        runCatching {
            val root = JSONObject(encoded)
            val entriesJson = root.getJSONArray("entries")
            buildMap {
                for (index in 0 until entriesJson.length()) {
                    val entry = entriesJson.getJSONObject(index)
                    put(
                        entry.getString("name"),
                        OfficialCatalogEntry(
                            latestRelease = entry.optString("stable").takeIf { it.isNotBlank() },
                            emptyList(),
                            latestBetaRelease = entry.optString("beta").takeIf { it.isNotBlank() },
                            latestSnapshotRelease = entry.optString("nightly").takeIf { it.isNotBlank() },
                            vectorStableRelease = entry.optJSONObject("vectorStable")?.readRelease(),
                            vectorPrereleaseRelease = entry.optJSONObject("vectorPrerelease")
                                ?.readRelease(),
                            vectorSelectionKnown = entry.optBoolean("vectorKnown", false)
                        )
                    )
                }
            }.let {
                OfficialModuleCatalog(
                    entries = it,
                    preferredChannel = ReleaseChannel.valueOf(
                        root.optString("managerChannel")
                            .takeIf { stored -> stored.isNotBlank() && stored != "null" }
                            ?: root.getString("channel")
                    )
                )
            }
        }.getOrNull()
    }

    fun saveCatalog(
        catalog: OfficialModuleCatalog,
        modules: List<InstalledModule>,
        background: Boolean = false,
        expectedChannel: ReleaseChannel? = null
    ): Boolean = synchronized(lock) {
        // A background save is dropped and returns false when the stored channel, or STABLE if
        // nothing is stored, differs from expectedChannel, or from the catalog's own channel when
        // expectedChannel is absent. For example, with STABLE stored and a different channel
        // expected, nothing is written, so a background run does not overwrite a catalog kept for
        // another channel.
        if (background &&
            (catalog()?.preferredChannel ?: ReleaseChannel.STABLE) != (expectedChannel ?: catalog.preferredChannel)
        ) {
            return@synchronized false
        }
        val entries = JSONArray()
        modules.forEach { module ->
            val latest = catalog.entries[module.packageName] ?: return@forEach
            entries.put(JSONObject()
                .put("name", module.packageName)
                .put("stable", latest.latestRelease ?: "")
                .put("beta", latest.latestBetaRelease ?: "")
                .put("nightly", latest.latestSnapshotRelease ?: "")
                .put("vectorStable", latest.vectorStableRelease?.writeRelease() ?: JSONObject.NULL)
                .put(
                    "vectorPrerelease",
                    latest.vectorPrereleaseRelease?.writeRelease() ?: JSONObject.NULL
                )
                .put("vectorKnown", latest.vectorSelectionKnown))
        }
        // The result of commit() becomes the return value, and it is true only when the write
        // succeeded.
        preferences.edit()
            .putString(
                "catalog",
                JSONObject()
                    .put("channel", catalog.preferredChannel.legacyCacheChannel.name)
                    .put(
                        "managerChannel",
                        if (catalog.preferredChannel.isVector) catalog.preferredChannel.name
                        else JSONObject.NULL
                    )
                    .put("entries", entries)
                    .toString()
            )
            .commit()
    }

    /**
     * apply() writes in the background, so these values may not be on disk yet when the call
     * returns.
     */
    fun recordCheck(count: Int, incomplete: Boolean) {
        preferences.edit()
            .putLong("last_check", System.currentTimeMillis())
            .putInt("last_count", count)
            .putBoolean("last_incomplete", incomplete)
            .apply()
    }

    fun recordCatalogAttempt(atMillis: Long = System.currentTimeMillis()) {
        preferences.edit().putLong("last_catalog_attempt", atMillis).apply()
    }

    /**
     * last_count reads -1 until a check has been recorded.
     */
    fun diagnosticSummary(): String =
        "enabled=$enabled last_check=${preferences.getLong("last_check", 0)} " +
            "last_count=${preferences.getInt("last_count", -1)} " +
            "incomplete=${preferences.getBoolean("last_incomplete", false)}"

    /**
     * Runs block only while background updates are enabled, and returns null otherwise. The lock
     * stays held until block returns, so neither the enabled setter nor a catalog save from
     * another thread can interleave. Because synchronized is reentrant, block may itself call
     * saveCatalog.
     */
    internal fun <T> withEnabled(block: () -> T): T? = synchronized(lock) {
        if (enabled) block() else null
    }

    private fun OfficialCatalogRelease.writeRelease():
        JSONObject = JSONObject()
        .put("tag", tag)
        .put("channel", channel.name)

    /**
     * Assets are never stored, so releases read back always carry an empty asset list.
     */
    private fun JSONObject.readRelease(): OfficialCatalogRelease =
        OfficialCatalogRelease(
            getString("tag"),
            emptyList<ModuleAsset>(),
            ReleaseChannel.valueOf(getString("channel"))
        )

    private companion object {
        // Kept in the companion so that separate instances opened on the same preferences file all
        // share it.
        val lock = Any()
    }
}
