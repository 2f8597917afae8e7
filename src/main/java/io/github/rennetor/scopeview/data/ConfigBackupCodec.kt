/*
 * Serializes a fixed set of app preference sections into a versioned JSON backup and parses such
 * backups back with strict checks. The defaults table drives both directions. Export walks every
 * section and key, and uses the default wherever a stored value is missing or malformed. Decode
 * reads only the keys listed in the table and rejects any value whose JSON type differs from its
 * default's type. Strings tied to enums must match a constant name. The discovery limit is clamped
 * on export but must already be in range on import. Restore decodes the whole backup before
 * writing anything, so a malformed backup writes nothing.
 */
package io.github.rennetor.scopeview.data

import io.github.rennetor.scopeview.domain.AppListSortField
import io.github.rennetor.scopeview.domain.DiscoveryFeedMode
import io.github.rennetor.scopeview.domain.DiscoverySortOrder
import io.github.rennetor.scopeview.domain.ModuleListSortField
import io.github.rennetor.scopeview.domain.ReleaseChannel
import io.github.rennetor.scopeview.domain.ScopedModuleSortField
import io.github.rennetor.scopeview.domain.SortDirection
import io.github.rennetor.scopeview.domain.ThemeMode
import org.json.JSONArray
import org.json.JSONObject

object ConfigBackupCodec {
    private const val SCHEMA_VERSION = 1
    /**
     * The cap is measured in UTF-8 bytes of the raw body, and it is checked before any JSON
     * parsing happens.
     */
    private const val MAX_BACKUP_BYTES = 512 * 1024
    private const val MIN_DISCOVERY_LIMIT = 20
    private const val MAX_DISCOVERY_LIMIT = 2_000

    /**
     * Section names are returned in the insertion order of the defaults table.
     */
    val preferenceNames: Set<String> get() = defaults.keys

    // Every backed-up preference file with its keys and default values; the value type drives validation.
    private val defaults: LinkedHashMap<String, Map<String, Any>> = linkedMapOf(
        "home_tab_settings" to mapOf("updates_first" to false, "tabs_bottom" to true),
        "discovery_ui" to mapOf(
            "mode" to "NEW",
            "sort_order" to "DEFAULT",
            "hide_installed" to true, "hide_saved" to false,
            "limit" to 20,
        ),
        "list_sort_settings" to mapOf(
            "app_field" to "NAME",
            "app_direction" to "ASCENDING",
            "module_field" to "UPDATE_PRIORITY",
            "module_direction" to "ASCENDING",
            "detail_field" to "ENABLED_PRIORITY",
            "detail_direction" to "ASCENDING",
        ),
        "autostart" to mapOf("boot_enabled" to true, "recovery_enabled" to false),
        "notification_shortcut" to mapOf("enabled" to true),
        "background_updates" to mapOf("enabled" to true),
        "automatic_apk_cleanup" to mapOf("enabled" to true),
        "ignored_module_updates" to mapOf("packages" to emptySet<String>()),
        "module_sources" to mapOf("sources_v1" to "{}"),
        "discovery_preferences" to mapOf(
            "saved_packages" to emptySet<String>(), "blocked_packages" to emptySet<String>(),
            "channel_override" to "",
        ),
        "appearance" to mapOf(
            "theme_mode" to "SYSTEM", "dynamic_colors" to true,
            "collapse_module_actions" to true,
        ),
    )

    /**
     * Only the sections and keys actually present in the backup appear in preferences. A blank
     * channel_override gives channelOverride null but hasChannelOverride true, which separates a
     * cleared override from an absent one.
     */
    data class Decoded(
        val preferences: Map<String, Map<String, Any?>>,
        val savedPackages: Set<String>?,
        val channelOverride: String?,
        val hasChannelOverride: Boolean,
        val blockedPackages: Set<String>? = null,
    )

    /**
     * The output always contains every section and key, because values missing from current fall
     * back to their defaults.
     */
    fun export(
        current: Map<String, Map<String, *>>,
    ): String {
        val preferences = JSONObject().apply {
            defaults.forEach { (name, values) -> put(name, JSONObject().apply {
                values.forEach { (key, default) ->
                    put(key, encode(normalizeStoredValue(name, key, current[name]?.get(key), default)))
                }
            }) }
        }
        // The result has the shape {"schemaVersion":1,"preferences":{section:{key:value}}}.
        return JSONObject().put("schemaVersion", SCHEMA_VERSION).put("preferences", preferences).toString()
    }

    fun decode(body: String): Decoded {
        require(body.toByteArray(Charsets.UTF_8).size <= MAX_BACKUP_BYTES) { "Configuration backup is too large" }
        val root = JSONObject(body)
        // The type check rejects a version stored as a JSON string such as "1", even though optInt
        // would coerce it.
        require(root.opt("schemaVersion") is Int && root.optInt("schemaVersion", -1) == SCHEMA_VERSION) { "Unsupported configuration backup" }
        // A missing preferences object is treated as an empty backup, while a non-object value
        // fails.
        require(!root.has("preferences") || root.opt("preferences") is JSONObject) { "Invalid preferences object" }
        val preferences = root.optJSONObject("preferences") ?: JSONObject()
        val decoded = linkedMapOf<String, Map<String, Any?>>()
        // Unknown sections and unknown keys in the backup are skipped without error, because only
        // entries from the table are read.
        defaults.forEach { (name, values) ->
            if (!preferences.has(name)) return@forEach
            // A section that is present but is not an object throws IllegalStateException rather
            // than IllegalArgumentException.
            val raw = checkNotNull(preferences.opt(name) as? JSONObject) { "Invalid preferences section: $name" }
            val section = buildMap<String, Any?> {
                values.forEach { (key, default) ->
                    if (raw.has(key)) put(key, decodeValue(name, key, raw.opt(key), default))
                }
            }
            // Sections without any known key are left out entirely.
            if (section.isNotEmpty()) decoded[name] = section
        }
        // The unchecked casts hold because decodeValue builds these values as Set<String>.
        val discovery = decoded["discovery_preferences"]
        return Decoded(
            decoded,
            discovery?.get("saved_packages") as? Set<String>,
            (discovery?.get("channel_override") as? String)?.takeIf { it.isNotBlank() },
            discovery?.containsKey("channel_override") == true,
            discovery?.get("blocked_packages") as? Set<String>,
        )
    }

    /**
     * If write returns false, an IllegalStateException stops the restore. Sections written before
     * that point stay written, and later sections are never attempted.
     */
    fun restore(
        body: String,
        write: (String, Map<String, Any?>) -> Boolean,
    ): Decoded {
        val decoded = decode(body)
        decoded.preferences.forEach { (name, values) ->
            check(write(name, values)) { "Unable to restore preferences: $name" }
        }
        return decoded
    }

    /**
     * Export falls back leniently here instead of throwing. A stored limit of 5 becomes 20 and
     * 5000 becomes 2000. An unknown enum string reverts to its default. Non-string elements are
     * dropped from sets.
     */
    private fun normalizeStoredValue(section: String, key: String, raw: Any?, default: Any): Any = when (default) {
        is Boolean -> raw as? Boolean ?: default
        is Int -> (raw as? Int)?.let { if (key == "limit") it.coerceIn(MIN_DISCOVERY_LIMIT, MAX_DISCOVERY_LIMIT) else it } ?: default
        is String -> (raw as? String)?.takeIf { isValidString(section, key, it) } ?: default
        is Set<*> -> (raw as? Set<*>)?.filterIsInstance<String>()?.toSet() ?: default
        else -> default
    }

    /**
     * Unlike export, any mismatch throws IllegalArgumentException. For example, a limit of 5 is
     * rejected rather than clamped, and an array holding one number fails the whole decode.
     * Duplicate strings collapse into one set entry.
     */
    private fun decodeValue(section: String, key: String, raw: Any?, default: Any): Any = when (default) {
        is Boolean -> raw as? Boolean ?: invalid(section, key)
        is Int -> (raw as? Int ?: invalid(section, key)).also { require(key != "limit" || it in MIN_DISCOVERY_LIMIT..MAX_DISCOVERY_LIMIT) { "Invalid $section.$key" } }
        is String -> (raw as? String ?: invalid(section, key)).also { require(isValidString(section, key, it)) { "Invalid $section.$key" } }
        is Set<*> -> (raw as? JSONArray ?: invalid(section, key)).let { array ->
            buildSet<String> { repeat(array.length()) { add(array.opt(it) as? String ?: invalid(section, key)) } }
        }
        else -> invalid(section, key)
    }

    /**
     * Keys without an enum rule accept any string, so sources_v1 is not checked as JSON.
     */
    private fun isValidString(section: String, key: String, value: String) = when (section to key) {
        "discovery_ui" to "mode" -> value in enumNames<DiscoveryFeedMode>()
        "discovery_ui" to "sort_order" -> value in enumNames<DiscoverySortOrder>()
        "list_sort_settings" to "app_field" -> value in enumNames<AppListSortField>()
        "list_sort_settings" to "module_field" -> value in enumNames<ModuleListSortField>()
        "list_sort_settings" to "detail_field" -> value in enumNames<ScopedModuleSortField>()
        "list_sort_settings" to "app_direction", "list_sort_settings" to "module_direction",
        "list_sort_settings" to "detail_direction" -> value in enumNames<SortDirection>()
        "discovery_preferences" to "channel_override" -> value.isBlank() || value in enumNames<ReleaseChannel>()
        "appearance" to "theme_mode" -> value in enumNames<ThemeMode>()
        else -> true
    }

    private inline fun <reified T : Enum<T>> enumNames() = enumValues<T>().map { it.name }.toSet()

    /**
     * Sorting the set elements keeps the exported text the same for equal sets, whatever order
     * they are iterated in.
     */
    private fun encode(value: Any?): Any? = when (value) {
        is Set<*> -> JSONArray(value.filterIsInstance<String>().sorted())
        else -> value
    }

    private fun invalid(section: String, key: String): Nothing = throw IllegalArgumentException("Invalid $section.$key")
}
