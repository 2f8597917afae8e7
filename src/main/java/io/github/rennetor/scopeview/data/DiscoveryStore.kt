/*
 * Persists discovery data in two places. The cached catalog body lives in a file written through
 * AtomicFile. Bookmarks, blocked packages, read versions, first-seen times, unseen tracking,
 * timestamps and a channel override live in one SharedPreferences file. The two companion locks
 * are shared by every instance in the process. One serializes preference read-modify-write, the
 * other serializes catalog file IO, and the code never holds both at once. Preference edits use
 * apply, so disk writes happen asynchronously after each method returns.
 */
package io.github.rennetor.scopeview.data

import android.content.Context
import android.content.SharedPreferences
import android.util.AtomicFile

import androidx.core.content.edit

import java.io.File
import java.io.IOException

import org.json.JSONObject

class DiscoveryStore(context: Context) {
    private val appContext = context.applicationContext
    /**
     * The catalog is stored at filesDir/discovery/modules.json; AtomicFile keeps a .bak copy while
     * a write is in progress.
     */
    private val cacheFile = AtomicFile(File(File(appContext.filesDir, "discovery"), "modules.json"))
    private val preferences = appContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    /**
     * Both locks come from the companion, so separate DiscoveryStore instances still serialize
     * against each other.
     */
    private val preferencesLock = PREFERENCES_LOCK
    private val catalogIoLock = CATALOG_IO_LOCK

    fun registerListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        preferences.registerOnSharedPreferenceChangeListener(listener)
    }

    fun unregisterListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        preferences.unregisterOnSharedPreferenceChangeListener(listener)
    }

    /**
     * Sets are copied because sets returned by SharedPreferences must not be modified. A stored
     * long of zero or less reads as null. Map JSON that is missing or malformed reads as an empty
     * map.
     */
    fun readState(): DiscoveryPersistedState = synchronized(preferencesLock) {
        DiscoveryPersistedState(
            savedPackages = preferences.getStringSet(KEY_SAVED, emptySet()).orEmpty().toSet(),
            readVersions = decodeStringMap(preferences.getString(KEY_READ_VERSIONS, null)),
            firstSeen = decodeLongMap(preferences.getString(KEY_FIRST_SEEN, null)),
            baselineAtMillis = positiveOrNull(preferences.getLong(KEY_BASELINE_AT, 0L)),
            unseenInitialized = preferences.getBoolean(KEY_UNSEEN_INITIALIZED, false),
            seenPackages = preferences.getStringSet(KEY_SEEN_PACKAGES, emptySet()).orEmpty().toSet(),
            lastAttemptAtMillis = positiveOrNull(preferences.getLong(KEY_LAST_ATTEMPT_AT, 0L)),
            fetchedAtMillis = positiveOrNull(preferences.getLong(KEY_FETCHED_AT, 0L)),
            channelOverride = preferences.getString(KEY_CHANNEL_OVERRIDE, null),
            blockedPackages = preferences.getStringSet(KEY_BLOCKED_PACKAGES, emptySet()).orEmpty().toSet(),
        )
    }

    fun readCatalog(): DiscoveryCachedCatalog? {
        val body = synchronized(catalogIoLock) {
            // A leftover .bak counts as a cache, because AtomicFile.openRead restores the backup
            // when the base file is missing. The return exits readCatalog with null.
            if (!cacheFile.baseFile.exists() && !File(cacheFile.baseFile.path + ".bak").exists()) return null
            cacheFile.openRead().bufferedReader(Charsets.UTF_8).use { reader -> reader.readText() }
        }
        // The fetch time is read under the preferences lock only after the file lock has been
        // released.
        return synchronized(preferencesLock) {
            DiscoveryCachedCatalog(
                body = body,
                fetchedAtMillis = positiveOrNull(preferences.getLong(KEY_FETCHED_AT, 0L)),
            )
        }
    }

    fun writeCatalog(
        body: String,
        fetchedAtMillis: Long,
    ) {
        synchronized(catalogIoLock) {
            // A failed mkdirs throws an IOException before any write starts.
            cacheFile.baseFile.parentFile?.let { parent ->
                if (!parent.exists() && !parent.mkdirs()) {
                    throw IOException("Unable to create discovery cache directory")
                }
            }
            val output = cacheFile.startWrite()
            try {
                output.write(body.toByteArray(Charsets.UTF_8))
                output.flush()
                cacheFile.finishWrite(output)
            } catch (error: Exception) {
                cacheFile.failWrite(output)
                throw error
            }
        }
        synchronized(preferencesLock) {
            preferences.edit(commit = false) { putLong(KEY_FETCHED_AT, fetchedAtMillis) }
        }
    }

    /**
     * The baseline is the stored baseline, else the cache fetch time, else now, and never less
     * than 1. Example: on a first run with cache fetched at 1000 and now at 5000, every package
     * gets first-seen 1000. On a later run at 9000, only packages not seen before get 9000.
     */
    fun reconcileFirstSeen(
        packageNames: Collection<String>,
        nowMillis: Long,
        cacheFetchedAtMillis: Long? = null,
    ): DiscoveryPersistedState = synchronized(preferencesLock) {
        // readState takes the same monitor again; JVM monitors are reentrant, so this does not
        // block.
        val state = readState()
        val baseline = state.baselineAtMillis
            ?: (cacheFetchedAtMillis ?: nowMillis).coerceAtLeast(1L)
        // The new unseen state is computed from the stored flag, the stored seen set and the
        // current package names.
        val unseen = DiscoveryUnseenPolicy.reconcile(
            DiscoveryUnseenState(
                initialized = state.unseenInitialized,
                seenPackages = state.seenPackages,
            ),
            packageNames,
        )
        val firstSeen = state.firstSeen.toMutableMap()
        val isFirstObservation = state.baselineAtMillis == null
        packageNames.forEach { packageName ->
            if (packageName !in firstSeen) {
                // On first observation the whole remote catalog is the baseline, not newly-discovered packages.
                firstSeen[packageName] = if (isFirstObservation) baseline else nowMillis
            }
        }
        // All four keys go into one editor, so they are applied together.
        preferences.edit(commit = false) {
            putLong(KEY_BASELINE_AT, baseline)
            putString(KEY_FIRST_SEEN, encodeLongMap(firstSeen))
            putBoolean(KEY_UNSEEN_INITIALIZED, unseen.initialized)
            putStringSet(KEY_SEEN_PACKAGES, unseen.seenPackages)
        }
        // The result is built from the values just written rather than read back from preferences,
        // since apply may not have reached disk yet.
        state.copy(
            firstSeen = firstSeen,
            baselineAtMillis = baseline,
            unseenInitialized = unseen.initialized,
            seenPackages = unseen.seenPackages,
        )
    }

    /**
     * Only the seen set is rewritten here; the initialized flag stays as stored.
     */
    fun acknowledgeSeen(packageNames: Collection<String>): DiscoveryUnseenState = synchronized(preferencesLock) {
        val current = DiscoveryUnseenState(
            initialized = preferences.getBoolean(KEY_UNSEEN_INITIALIZED, false),
            seenPackages = preferences.getStringSet(KEY_SEEN_PACKAGES, emptySet()).orEmpty().toSet(),
        )
        val acknowledged = DiscoveryUnseenPolicy.acknowledge(current, packageNames)
        preferences.edit(commit = false) {
            putStringSet(KEY_SEEN_PACKAGES, acknowledged.seenPackages)
        }
        acknowledged
    }

    fun recordAttempt(atMillis: Long) {
        synchronized(preferencesLock) {
            preferences.edit(commit = false) { putLong(KEY_LAST_ATTEMPT_AT, atMillis) }
        }
    }

    fun saveBookmarks(packages: Set<String>) {
        synchronized(preferencesLock) {
            preferences.edit(commit = false) { putStringSet(KEY_SAVED, packages.toSet()) }
        }
    }

    /**
     * The read-modify-write runs under the lock, so concurrent toggles do not lose updates. Adding
     * a present name or removing an absent one leaves the set unchanged.
     */
    fun setBlocked(packageName: String, blocked: Boolean): Set<String> = synchronized(preferencesLock) {
        val current = preferences.getStringSet(KEY_BLOCKED_PACKAGES, emptySet()).orEmpty().toMutableSet()
        if (blocked) current.add(packageName) else current.remove(packageName)
        val updated = current.toSet()
        preferences.edit(commit = false) { putStringSet(KEY_BLOCKED_PACKAGES, updated) }
        updated
    }

    fun saveBlockedPackages(packages: Set<String>) {
        synchronized(preferencesLock) {
            preferences.edit(commit = false) { putStringSet(KEY_BLOCKED_PACKAGES, packages.toSet()) }
        }
    }

    fun saveReadVersions(versions: Map<String, String>) {
        synchronized(preferencesLock) {
            preferences.edit(commit = false) { putString(KEY_READ_VERSIONS, encodeStringMap(versions)) }
        }
    }

    fun saveChannelOverride(channel: String?) {
        synchronized(preferencesLock) {
            preferences.edit(commit = false) {
                // Writing null removes the key, so readState reports no override.
                if (channel == null) remove(KEY_CHANNEL_OVERRIDE) else putString(KEY_CHANNEL_OVERRIDE, channel)
            }
        }
    }

    /**
     * A null input returns an empty map directly, and malformed JSON falls back to an empty map
     * via runCatching. Blank values are dropped, so {"a":"1","b":""} decodes to {a=1}.
     */
    private fun decodeStringMap(raw: String?): Map<String, String> = runCatching {
        val json = JSONObject(raw ?: return emptyMap())
        buildMap {
            json.keys().forEach { key ->
                val value = json.optString(key)
                if (value.isNotBlank()) put(key, value)
            }
        }
    }.getOrDefault(emptyMap())

    private fun decodeLongMap(raw: String?): Map<String, Long> = runCatching {
        val json = JSONObject(raw ?: return emptyMap())
        buildMap {
            json.keys().forEach { key ->
                val value = json.optLong(key, 0L)
                if (value > 0L) put(key, value)
            }
        }
    }.getOrDefault(emptyMap())

    private fun encodeStringMap(values: Map<String, String>): String = JSONObject().also { json ->
        values.forEach { (key, value) -> json.put(key, value) }
    }.toString()

    private fun encodeLongMap(values: Map<String, Long>): String = JSONObject().also { json ->
        values.forEach { (key, value) -> if (value > 0L) json.put(key, value) }
    }.toString()

    /**
     * Zero is the default used when a long key is absent, so it and negative values mean "unset".
     */
    private fun positiveOrNull(value: Long): Long? = value.takeIf { it > 0L }

    /**
     * The preference file name and the key names live here; the two locks are private to the
     * class.
     */
    companion object {
        const val PREFERENCES = "discovery_preferences"
        const val KEY_SAVED = "saved_packages"
        const val KEY_READ_VERSIONS = "read_versions"
        const val KEY_FIRST_SEEN = "first_seen"
        const val KEY_BASELINE_AT = "baseline_at"
        const val KEY_UNSEEN_INITIALIZED = "unseen_initialized"
        const val KEY_SEEN_PACKAGES = "seen_packages"
        const val KEY_LAST_ATTEMPT_AT = "last_attempt_at"
        const val KEY_FETCHED_AT = "fetched_at"
        const val KEY_CHANNEL_OVERRIDE = "channel_override"
        const val KEY_BLOCKED_PACKAGES = "blocked_packages"
        private val PREFERENCES_LOCK = Any()
        private val CATALOG_IO_LOCK = Any()
    }
}
