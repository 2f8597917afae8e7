/*
 * Turns a CachedModuleLists snapshot into a JSON string and back, stamping it with a schema
 * version and the Android user id it belongs to. encode writes a root object with schemaVersion,
 * userId and a data object built by one encoder per type. decode parses the text, checks both
 * stamps, then walks the same tree through matching decoders. Each decoder validates strictly and
 * reports problems by throwing JSONException through invalid, which decode turns into null, so a
 * bad or foreign snapshot reads as absent. Optional fields treat a missing key and JSON null
 * alike, falling back to null, an empty value or a default.
 */
package io.github.rennetor.scopeview.data

import io.github.rennetor.scopeview.domain.InstalledModule
import io.github.rennetor.scopeview.domain.ModuleAsset
import io.github.rennetor.scopeview.domain.OfficialCatalogEntry
import io.github.rennetor.scopeview.domain.OfficialCatalogRelease
import io.github.rennetor.scopeview.domain.OfficialModuleCatalog
import io.github.rennetor.scopeview.domain.ReleaseChannel
import io.github.rennetor.scopeview.domain.ScopeAssignment
import io.github.rennetor.scopeview.domain.ScopeModuleState
import java.math.BigDecimal
import java.math.BigInteger
import java.net.URL
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal object CachedModuleListsCodec {
    /**
     * Throws IllegalArgumentException, not JSONException, for a negative userId, so it never
     * writes a stamp that decode would refuse.
     */
    fun encode(data: CachedModuleLists, userId: Int): String {
        require(userId >= 0) { "userId must be non-negative" }
        return JSONObject()
            .put("schemaVersion", SCHEMA_VERSION)
            .put("userId", userId)
            .put("data", encodeData(data))
            .toString()
    }

    /**
     * Returns null for a negative userId, malformed JSON, a schema or user mismatch, or any field
     * that fails validation. The catch covers every Exception, so callers get no detail on why.
     */
    fun decode(body: String, userId: Int): CachedModuleLists? {
        if (userId < 0) return null
        return try {
            decodeObject(JSONObject(body), userId)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Unlike decode, this throws JSONException when a check fails, so callers of this entry point
     * must handle it themselves. The checks run in order: schema first, then owner, then data.
     */
    internal fun decodeObject(root: JSONObject, userId: Int): CachedModuleLists {
        if (root.requiredInt("schemaVersion") != SCHEMA_VERSION) {
            invalid("Unsupported snapshot schema")
        }
        // A snapshot saved for user 10 and read for user 0 is rejected here, so one user's cache
        // is never returned for another.
        if (userId < 0 || root.requiredInt("userId") != userId) {
            invalid("Snapshot belongs to a different Android user")
        }
        return decodeData(root.requiredObject("data"))
    }

    /**
     * Null optional values are written as JSONObject.NULL because org.json drops a key when put
     * receives null. The decoders treat an absent key and NULL the same way.
     */
    private fun encodeData(value: CachedModuleLists): JSONObject =
        JSONObject()
            .put("modules", JSONArray().apply {
                value.modules.forEach { put(encodeModule(it)) }
            })
            .put("assignments", encodeAssignments(value.assignments))
            .put("displayAssignments", value.displayAssignments?.let(::encodeAssignments) ?: JSONObject.NULL)
            .put("moduleStates", JSONArray().apply {
                value.moduleStates.forEach { put(encodeModuleState(it)) }
            })
            .put("appLabels", JSONObject().apply {
                value.appLabels.forEach { (packageName, label) -> put(packageName, label) }
            })
            .put("modulesReadAtMillis", value.modulesReadAtMillis)
            .put("modulesComplete", value.modulesComplete)
            .put("absentModulePackages", JSONArray(value.absentModulePackages.sorted()))
            .put("scopesReadAtMillis", value.scopesReadAtMillis)
            .put("catalog", value.catalog?.let(::encodeCatalog) ?: JSONObject.NULL)
            .put("catalogReadAtMillis", value.catalogReadAtMillis)
            .put("catalogSource", value.catalogSource ?: JSONObject.NULL)
            .put("catalogNetworkFailed", value.catalogNetworkFailed)
            .put("catalogDetailFailures", value.catalogDetailFailures)
            .put("catalogChannelDefaulted", value.catalogChannelDefaulted)

    private fun decodeData(value: JSONObject): CachedModuleLists {
        val modules = value.optionalArray("modules")?.decodeRows(::decodeModule).orEmpty()
        // Each entry must be a string that matches packageNamePattern directly, so the "android"
        // exception in isPackageName does not apply here. Repeated names collapse into one set
        // entry.
        val absentModulePackages = value.optionalArray("absentModulePackages")?.let { array ->
            buildList {
                for (index in 0 until array.length()) {
                    val packageName = array.opt(index) as? String ?: invalid("Invalid absent module package")
                    if (!packageNamePattern.matches(packageName)) invalid("Invalid absent module package")
                    add(packageName)
                }
            }.toSet()
        }.orEmpty()
        // A package cannot be listed both as installed and as absent; such a snapshot is rejected
        // as a whole.
        if (modules.any { it.packageName in absentModulePackages }) {
            invalid("Absent module is also installed")
        }
        val assignments = value.optionalArray("assignments")?.decodeRows(::decodeAssignment).orEmpty()
        // A missing key and JSON null both give null, which matches how encodeData writes a null
        // list.
        val displayAssignments = when (val array = value.opt("displayAssignments")) {
            null,
            JSONObject.NULL -> null
            is JSONArray -> array.decodeRows(::decodeAssignment)
            else -> invalid("displayAssignments must be an array or null")
        }
        val moduleStates =
            value.optionalArray("moduleStates")?.decodeRows(::decodeModuleState).orEmpty()
        val appLabels = value.optionalObject("appLabels")?.decodeAppLabels().orEmpty()
        val catalog = when (val child = value.opt("catalog")) {
            null,
            JSONObject.NULL -> null
            is JSONObject -> decodeCatalog(child)
            else -> invalid("catalog must be an object or null")
        }
        // Timestamps default to 0 when missing or null and must be non-negative. A fractional or
        // out-of-range value already fails inside toExactLong.
        val modulesReadAtMillis =
            value.optionalLong("modulesReadAtMillis", 0L).nonNegative("modulesReadAtMillis")
        val scopesReadAtMillis =
            value.optionalLong("scopesReadAtMillis", 0L).nonNegative("scopesReadAtMillis")
        val catalogReadAtMillis =
            value.optionalLong("catalogReadAtMillis", 0L).nonNegative("catalogReadAtMillis")
        // Defaults to 0 when missing. A value beyond 32 bits fails in optionalInt before the sign
        // check runs.
        val catalogDetailFailures = value.optionalInt("catalogDetailFailures", 0)
        if (catalogDetailFailures < 0) invalid("catalogDetailFailures must be non-negative")
        return CachedModuleLists(
            modules = modules,
            assignments = assignments,
            displayAssignments = displayAssignments,
            moduleStates = moduleStates,
            appLabels = appLabels,
            modulesReadAtMillis = modulesReadAtMillis,
            modulesComplete = value.optionalBoolean("modulesComplete", false),
            scopesReadAtMillis = scopesReadAtMillis,
            catalog = catalog,
            catalogReadAtMillis = catalogReadAtMillis,
            catalogSource = value.optionalString("catalogSource"),
            catalogNetworkFailed = value.optionalBoolean("catalogNetworkFailed", false),
            catalogDetailFailures = catalogDetailFailures,
            catalogChannelDefaulted = value.optionalBoolean("catalogChannelDefaulted", false),
            absentModulePackages = absentModulePackages
        )
    }

    private fun encodeModule(value: InstalledModule): JSONObject =
        JSONObject()
            .put("packageName", value.packageName)
            .put("label", value.label)
            .put("versionName", value.versionName ?: JSONObject.NULL)
            .put("versionCode", value.versionCode)
            .put("description", value.description ?: JSONObject.NULL)
            .put("apkPath", value.apkPath)

    /**
     * The package name must pass isPackageName. label and apkPath are required, while versionName
     * and description may be missing or null.
     */
    private fun decodeModule(value: JSONObject): InstalledModule {
        val packageName = value.requiredPackageName("packageName")
        // Accepts any JSON number with no fractional part, such as 42 or 42.0, but rejects 42.5.
        // The next line rejects negative values.
        val versionCode = value.requiredLong("versionCode")
        if (versionCode < 0) invalid("versionCode must be non-negative")
        return InstalledModule(
            packageName = packageName,
            label = value.requiredString("label"),
            versionName = value.optionalString("versionName"),
            versionCode = versionCode,
            description = value.optionalString("description"),
            apkPath = value.requiredString("apkPath")
        )
    }

    private fun encodeAssignments(values: List<ScopeAssignment>): JSONArray =
        JSONArray().apply {
            values.forEach { assignment ->
                put(
                    JSONObject()
                        .put("modulePackageName", assignment.modulePackageName)
                        .put("appPackageName", assignment.appPackageName)
                        .put("userId", assignment.userId)
                        .put("moduleEnabled", assignment.moduleEnabled)
                        .put("scopeEnabled", assignment.scopeEnabled ?: JSONObject.NULL)
                )
            }
        }

    /**
     * scopeEnabled has three states: true, false, or null when the key is missing or JSON null.
     * Any other type fails.
     */
    private fun decodeAssignment(value: JSONObject): ScopeAssignment {
        val scopeEnabled = when (val stored = value.opt("scopeEnabled")) {
            null,
            JSONObject.NULL -> null
            is Boolean -> stored
            else -> invalid("scopeEnabled must be a boolean or null")
        }
        return ScopeAssignment(
            modulePackageName = value.requiredString("modulePackageName"),
            appPackageName = value.requiredString("appPackageName"),
            userId = value.requiredInt("userId"),
            moduleEnabled = value.requiredBoolean("moduleEnabled"),
            scopeEnabled = scopeEnabled
        )
    }

    private fun encodeModuleState(value: ScopeModuleState): JSONObject =
        JSONObject()
            .put("modulePackageName", value.modulePackageName)
            .put("userId", value.userId ?: JSONObject.NULL)
            .put("enabled", value.enabled)

    /**
     * userId is null when the key is missing or JSON null. Otherwise it is read through
     * requiredInt, so it must be a whole number within Int range.
     */
    private fun decodeModuleState(value: JSONObject): ScopeModuleState {
        val userId = value.opt("userId")?.takeUnless { it == JSONObject.NULL }?.let {
            value.requiredInt("userId")
        }
        return ScopeModuleState(
            modulePackageName = value.requiredString("modulePackageName"),
            userId = userId,
            enabled = value.requiredBoolean("enabled")
        )
    }

    /**
     * Every key becomes a map entry and every value must be a string. A number or null value fails
     * the whole snapshot.
     */
    private fun JSONObject.decodeAppLabels(): Map<String, String> =
        keys().asSequence().associateWith { requiredString(it) }

    /**
     * preferredChannel is written through legacyCacheChannel, while managerChannel holds the
     * channel's own name only when isVector holds, and JSON null otherwise.
     */
    private fun encodeCatalog(value: OfficialModuleCatalog): JSONObject =
        JSONObject()
            .put("preferredChannel", value.preferredChannel.legacyCacheChannel.name)
            .put(
                "managerChannel",
                value.preferredChannel.takeIf { it.isVector }?.name ?: JSONObject.NULL
            )
            .put("entries", JSONObject().apply {
                value.entries.forEach { (id, entry) -> put(id, encodeCatalogEntry(entry)) }
            })

    /**
     * managerChannel takes precedence over preferredChannel. When both are missing or null the
     * catalog falls back to ReleaseChannel.STABLE, while an unknown name fails.
     */
    private fun decodeCatalog(value: JSONObject): OfficialModuleCatalog {
        val preferredChannel = value.optionalString("managerChannel")
            ?: value.optionalString("preferredChannel")
        val channel = preferredChannel?.decodeChannel() ?: ReleaseChannel.STABLE
        val entriesObject = value.requiredObject("entries")
        val entries = buildMap {
            for (id in entriesObject.keys()) {
                // Rejects blank ids and the literal text "null".
                if (id.isBlank() || id == "null") invalid("Invalid catalog identifier")
                put(id, entriesObject.requiredObject(id).decodeCatalogEntry())
            }
        }
        return OfficialModuleCatalog(entries, channel)
    }

    private fun encodeCatalogEntry(value: OfficialCatalogEntry): JSONObject =
        JSONObject()
            .put("latestRelease", value.latestRelease ?: JSONObject.NULL)
            .put("assets", encodeAssets(value.assets))
            .put("latestBetaRelease", value.latestBetaRelease ?: JSONObject.NULL)
            .put("betaAssets", encodeAssets(value.betaAssets))
            .put("latestSnapshotRelease", value.latestSnapshotRelease ?: JSONObject.NULL)
            .put("snapshotAssets", encodeAssets(value.snapshotAssets))
            .put(
                "vectorStableRelease",
                value.vectorStableRelease?.let(::encodeRelease) ?: JSONObject.NULL
            )
            .put(
                "vectorPrereleaseRelease",
                value.vectorPrereleaseRelease?.let(::encodeRelease) ?: JSONObject.NULL
            )
            .put("vectorSelectionKnown", value.vectorSelectionKnown)

    /**
     * assets is required. The beta and snapshot asset lists default to empty, the release strings
     * and nested releases default to null, and vectorSelectionKnown defaults to false.
     */
    private fun JSONObject.decodeCatalogEntry(): OfficialCatalogEntry =
        OfficialCatalogEntry(
            latestRelease = optionalString("latestRelease"),
            assets = requiredArray("assets").decodeRows(::decodeAsset),
            latestBetaRelease = optionalString("latestBetaRelease"),
            betaAssets = optionalArray("betaAssets")?.decodeRows(::decodeAsset).orEmpty(),
            latestSnapshotRelease = optionalString("latestSnapshotRelease"),
            snapshotAssets = optionalArray("snapshotAssets")?.decodeRows(::decodeAsset).orEmpty(),
            vectorStableRelease = optionalObject("vectorStableRelease")?.decodeRelease(),
            vectorPrereleaseRelease = optionalObject("vectorPrereleaseRelease")?.decodeRelease(),
            vectorSelectionKnown = optionalBoolean("vectorSelectionKnown", false)
        )

    private fun encodeRelease(value: OfficialCatalogRelease): JSONObject =
        JSONObject()
            .put("tag", value.tag)
            .put("channel", value.channel.name)
            .put("assets", encodeAssets(value.assets))

    /**
     * All three fields are required, and channel must name an existing ReleaseChannel constant
     * exactly, including case.
     */
    private fun JSONObject.decodeRelease(): OfficialCatalogRelease =
        OfficialCatalogRelease(
            tag = requiredString("tag"),
            assets = requiredArray("assets").decodeRows(::decodeAsset),
            channel = requiredString("channel").decodeChannel()
        )

    private fun encodeAssets(values: List<ModuleAsset>): JSONArray =
        JSONArray().apply {
            values.forEach { asset ->
                put(
                    JSONObject()
                        .put("name", asset.name)
                        .put("downloadUrl", asset.downloadUrl)
                        .put("sizeBytes", asset.sizeBytes)
                        .put("contentType", asset.contentType ?: JSONObject.NULL)
                        .put("fallbackDownloadUrl", asset.fallbackDownloadUrl ?: JSONObject.NULL)
                )
            }
        }

    /**
     * The name must end in .apk in any letter case, so app.APK passes and app.zip fails. Both URLs
     * must be HTTPS, and fallbackDownloadUrl may be missing or null.
     */
    private fun decodeAsset(value: JSONObject): ModuleAsset {
        val name = value.requiredString("name")
        if (name.isBlank() || !name.endsWith(".apk", ignoreCase = true)) {
            invalid("Invalid APK asset name")
        }
        val sizeBytes = value.requiredLong("sizeBytes")
        return ModuleAsset(
            name = name,
            downloadUrl = value.requiredString("downloadUrl").requireHttpsUrl("downloadUrl"),
            sizeBytes = sizeBytes,
            contentType = value.optionalString("contentType"),
            fallbackDownloadUrl = value.optionalString("fallbackDownloadUrl")
                ?.requireHttpsUrl("fallbackDownloadUrl")
        )
    }

    /**
     * valueOf needs an exact match, so "stable" fails where "STABLE" passes. The
     * IllegalArgumentException becomes a JSONException, so decode treats it like any other bad
     * field.
     */
    private fun String.decodeChannel(): ReleaseChannel =
        try {
            ReleaseChannel.valueOf(this)
        } catch (_: IllegalArgumentException) {
            invalid("Unknown release channel")
        }

    /**
     * Every element must be a JSONObject. A null, string or nested-array row fails the entire list
     * rather than being skipped. Rows keep their JSON order.
     */
    private fun <T> JSONArray.decodeRows(transform: (JSONObject) -> T): List<T> =
        buildList(length()) {
            for (index in 0 until length()) {
                val child = opt(index)
                if (child !is JSONObject) invalid("Array row must be an object")
                add(transform(child))
            }
        }

    private fun JSONObject.requiredPackageName(name: String): String {
        val value = requiredString(name)
        if (!value.isPackageName()) invalid("Invalid package name in $name")
        return value
    }

    /**
     * Length is capped at 255 and "android" is accepted as is. Any other name needs at least two
     * dot-separated segments, so "com.example" passes and "example" fails.
     */
    private fun String.isPackageName(): Boolean =
        length <= 255 && (this == "android" || packageNamePattern.matches(this))

    /**
     * The safe cast fails for numbers, booleans and JSON null, so a numeric label such as 5 is
     * rejected rather than turned into text.
     */
    private fun JSONObject.requiredString(name: String): String =
        opt(name) as? String ?: invalid("$name must be a string")

    private fun JSONObject.optionalString(name: String): String? =
        when (val value = opt(name)) {
            null,
            JSONObject.NULL -> null
            is String -> value
            else -> invalid("$name must be a string or null")
        }

    private fun JSONObject.requiredBoolean(name: String): Boolean =
        opt(name) as? Boolean ?: invalid("$name must be a boolean")

    /**
     * A missing key or JSON null gives defaultValue. A string such as "true" is not coerced and
     * fails.
     */
    private fun JSONObject.optionalBoolean(name: String, defaultValue: Boolean): Boolean =
        when (val value = opt(name)) {
            null,
            JSONObject.NULL -> defaultValue
            is Boolean -> value
            else -> invalid("$name must be a boolean or null")
        }

    private fun JSONObject.requiredLong(name: String): Long =
        opt(name).toExactLong(name)

    /**
     * Goes through requiredLong first, so 7.0 gives 7. The value 2147483648 is a whole number but
     * fails the 32-bit range check.
     */
    private fun JSONObject.requiredInt(name: String): Int {
        val value = requiredLong(name)
        if (value !in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong()) {
            invalid("$name must be a 32-bit integer")
        }
        return value.toInt()
    }

    /**
     * A missing key or JSON null yields defaultValue; any value that is present must convert
     * exactly.
     */
    private fun JSONObject.optionalLong(name: String, defaultValue: Long): Long =
        opt(name)?.takeUnless { it == JSONObject.NULL }?.toExactLong(name) ?: defaultValue

    private fun JSONObject.optionalInt(name: String, defaultValue: Int): Int =
        opt(name)?.takeUnless { it == JSONObject.NULL }?.let { value ->
            val longValue = value.toExactLong(name)
            if (longValue !in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong()) {
                invalid("$name must be a 32-bit integer")
            }
            longValue.toInt()
        } ?: defaultValue

    private fun JSONObject.requiredObject(name: String): JSONObject =
        opt(name) as? JSONObject ?: invalid("$name must be an object")

    private fun JSONObject.optionalObject(name: String): JSONObject? =
        when (val value = opt(name)) {
            null,
            JSONObject.NULL -> null
            is JSONObject -> value
            else -> invalid("$name must be an object or null")
        }

    private fun JSONObject.optionalArray(name: String): JSONArray? =
        when (val value = opt(name)) {
            null,
            JSONObject.NULL -> null
            is JSONArray -> value
            else -> invalid("$name must be an array or null")
        }

    private fun JSONObject.requiredArray(name: String): JSONArray =
        opt(name) as? JSONArray ?: invalid("$name must be an array")

    /**
     * Converts the numeric types org.json may hold to Long without rounding, and rejects strings
     * such as "12". longValueExact throws ArithmeticException for a BigInteger beyond Long or a
     * BigDecimal with a fraction, and the catch reports that as out of range.
     */
    private fun Any?.toExactLong(field: String): Long =
        try {
            when (this) {
                is Int -> toLong()
                is Long -> this
                is Short -> toLong()
                is Byte -> toLong()
                is BigInteger -> longValueExact()
                is BigDecimal -> longValueExact()
                is Double -> {
                    // Requires a finite whole number: 3.0 passes as 3, while 3.5 and NaN fail. The
                    // upper bound is strict because Long.MAX_VALUE converted to Double rounds up
                    // to 2^63, which Long cannot hold.
                    if (!(
                            isFinite() &&
                                this % 1.0 == 0.0 &&
                                this >= Long.MIN_VALUE.toDouble() &&
                                this < Long.MAX_VALUE.toDouble()
                            )
                    ) {
                        invalid("$field must be an exact integer")
                    }
                    toLong()
                }
                is Float -> {
                    // Applies the same whole-number and range rule as the Double branch, using
                    // Float arithmetic.
                    if (!(
                            isFinite() &&
                                this % 1.0f == 0.0f &&
                                this >= Long.MIN_VALUE.toFloat() &&
                                this < Long.MAX_VALUE.toFloat()
                            )
                    ) {
                        invalid("$field must be an exact integer")
                    }
                    toLong()
                }
                else -> invalid("$field must be an integer")
            }
        } catch (_: ArithmeticException) {
            invalid("$field is outside the supported integer range")
        }

    private fun String.requireHttpsUrl(field: String): String {
        val url = try {
            URL(this)
        } catch (_: Exception) {
            invalid("$field must be an HTTPS URL")
        }
        if (url.protocol != "https") invalid("$field must be an HTTPS URL")
        return this
    }

    private fun Int.nonNegative(field: String): Int {
        if (this < 0) invalid("$field must be non-negative")
        return this
    }

    private fun Long.nonNegative(field: String): Long {
        if (this < 0) invalid("$field must be non-negative")
        return this
    }

    /**
     * Every validation failure goes through here as a JSONException, which decode catches and
     * turns into null.
     */
    private fun invalid(message: String): Nothing = throw JSONException(message)

    /**
     * decodeObject accepts only snapshots stamped with exactly this value, and encode always
     * writes it.
     */
    private const val SCHEMA_VERSION = 1

    /**
     * Requires two or more segments of letters, digits or underscores joined by single dots, with
     * no leading, trailing or doubled dots.
     */
    private val packageNamePattern = Regex("^[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)+$")
}
