package io.github.rennetor.scopeview.data

import io.github.rennetor.scopeview.AppLog
import io.github.rennetor.scopeview.WorkPerformance
import io.github.rennetor.scopeview.WorkStage
import io.github.rennetor.scopeview.domain.GitHubRepository
import io.github.rennetor.scopeview.domain.InstalledModule
import io.github.rennetor.scopeview.domain.ModuleAsset
import io.github.rennetor.scopeview.domain.ModuleUpdate
import io.github.rennetor.scopeview.domain.ModuleUpdateProblem
import io.github.rennetor.scopeview.domain.OfficialCatalogEntry
import io.github.rennetor.scopeview.domain.OfficialModuleCatalog
import io.github.rennetor.scopeview.domain.ReleaseChannel
import io.github.rennetor.scopeview.domain.ReleaseVersionPolicy
import io.github.rennetor.scopeview.domain.UpdateState
import io.github.rennetor.scopeview.domain.VersionIdentity
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads the module repository (modules.json and module/<pkg>.json under the official base URL) and
 * a custom source's latest GitHub release, and joins the official catalog with installed modules.
 * Every request is HTTPS; openConnection is the hook the background job hands in.
 */
class ModuleUpdateRepository(
    private val openConnection: (URL) -> URLConnection = { it.openConnection() },
) {
    /**
     * Set before each refresh from RepositorySourceStore, so requests follow the manager's mirror.
     */
    @Volatile
    private var officialBaseUrl: String = RepositorySources.BACKUP

    /**
     * Status and rate-limit state of a non-2xx answer.
     */
    private class HttpStatusException(val statusCode: Int, val rateLimited: Boolean) : IOException("HTTP $statusCode")

    fun setOfficialSource(baseUrl: String) {
        officialBaseUrl = baseUrl
    }

    fun fetchDiscoveryCatalogBody(cancelled: () -> Boolean): String? =
        fetchOrNull(WorkStage.CATALOG_FETCH, "discovery_catalog_fetch", officialBaseUrl + "modules.json", cancelled)

    fun fetchDiscoveryDetailBody(packageName: String, cancelled: () -> Boolean): String? =
        fetchOrNull(WorkStage.DETAIL_FETCH, "discovery_detail_fetch", detailUrl(packageName), cancelled)

    /**
     * Returns the modules.json body, or null when it cannot be fetched; onBody sees a fetched body
     * first (a caller may keep it as the Discover cache).
     */
    fun fetchOfficialCatalog(channel: ReleaseChannel, onBody: (String) -> Unit = {}): String? =
        fetchOrNull(WorkStage.CATALOG_FETCH, "official_catalog_fetch", officialBaseUrl + "modules.json", { false }, "channel=$channel")
            ?.also(onBody)

    /**
     * Throws when the body is not a modules.json array. Vector selection comes from the release
     * lists, so entries always carry it.
     */
    fun parseOfficialCatalog(body: String, channel: ReleaseChannel): OfficialModuleCatalog {
        val array = JSONArray(body)
        val entries = LinkedHashMap<String, OfficialCatalogEntry>()
        for (index in 0 until array.length()) {
            val module = array.optJSONObject(index) ?: continue
            val packageName = module.text("name") ?: continue
            entries[packageName] = parseEntry(module)
        }
        return OfficialModuleCatalog(entries, channel)
    }

    /**
     * Every installed module gets a result: UNLISTED without a release on the catalog's channel,
     * NO_APK for a newer or unknown release without an APK asset, otherwise the version policy's
     * verdict.
     */
    fun joinOfficialCatalog(catalog: OfficialModuleCatalog, installedModules: Iterable<InstalledModule>): Map<String, ModuleUpdate> =
        installedModules.associate { module ->
            val release = catalog.entries[module.packageName]?.selectRelease(catalog.preferredChannel)
            module.packageName to if (release == null) {
                ModuleUpdate(module.packageName, UpdateState.UNLISTED, releaseChannel = catalog.preferredChannel)
            } else {
                val version = ReleaseVersionPolicy.officialVersion(release.tag)
                val state = ReleaseVersionPolicy.compare(VersionIdentity(module.versionCode, module.versionName), release.tag)
                ModuleUpdate(
                    packageName = module.packageName,
                    state = if (state != UpdateState.UP_TO_DATE && release.assets.isEmpty()) UpdateState.NO_APK else state,
                    releaseTag = release.tag,
                    expectedVersionCode = version?.versionCode,
                    assets = release.assets,
                    releaseChannel = release.channel,
                    expectedVersionName = version?.versionName,
                )
            }
        }

    /**
     * Fetches module/<pkg>.json for each id and replaces its entry. A failed fetch, or a detail
     * naming another package, keeps the old entry and counts as failed.
     */
    fun refreshOfficialDetails(catalog: OfficialModuleCatalog, moduleIds: List<String>): OfficialDetailsRefreshResult {
        val entries = catalog.entries.toMutableMap()
        var succeeded = 0
        var failed = 0
        moduleIds.forEach { packageName ->
            val detail = fetchDetail(packageName)
            if (detail == null) failed++ else {
                entries[packageName] = parseEntry(detail)
                succeeded++
            }
        }
        return OfficialDetailsRefreshResult(catalog.copy(entries = entries), succeeded, failed)
    }

    /**
     * The assets of the release with this tag, read fresh from the module's detail; null when the
     * detail or the tag is missing. The channel's own list is searched first.
     */
    fun fetchOfficialReleaseAssets(packageName: String, tag: String, channel: ReleaseChannel): List<ModuleAsset>? {
        val release = fetchDetail(packageName)?.let { findRelease(it, tag, channel) } ?: return null
        return DiscoveryParser.parseAssets(release.optJSONArray("releaseAssets"))
    }

    /**
     * The release's HTML notes from the module's detail; null when the release is not listed.
     */
    fun fetchReleaseNotes(packageName: String, tag: String): String? =
        fetchDetail(packageName)?.let { findRelease(it, tag, ReleaseChannel.STABLE) }?.text("descriptionHTML")

    /**
     * Asks GitHub for the repository's latest release. A 404 is CUSTOM_RELEASE_NOT_FOUND, a 429 or a
     * 403 with no requests left is RATE_LIMITED; other failures keep their status or cause.
     */
    fun checkCustom(module: InstalledModule, repository: GitHubRepository): ModuleUpdate {
        fun failure(state: UpdateState, problem: ModuleUpdateProblem, status: Int? = null, detail: String? = null) =
            ModuleUpdate(module.packageName, state, problem = problem, httpStatus = status, detail = detail, customRepository = repository)
        val body = try {
            fetch(repository.releasesApiUrl, { false }, "application/vnd.github+json")
                ?: throw InterruptedIOException("Cancelled")
        } catch (error: HttpStatusException) {
            AppLog.w("custom_release_fetch", "package=${module.packageName} status=failure http_code=${error.statusCode}")
            return when {
                error.statusCode == HttpURLConnection.HTTP_NOT_FOUND ->
                    failure(UpdateState.NETWORK_ERROR, ModuleUpdateProblem.CUSTOM_RELEASE_NOT_FOUND, error.statusCode)
                error.rateLimited -> failure(UpdateState.RATE_LIMITED, ModuleUpdateProblem.RATE_LIMITED, error.statusCode)
                else -> failure(UpdateState.NETWORK_ERROR, ModuleUpdateProblem.HTTP_ERROR, error.statusCode)
            }
        } catch (error: InterruptedIOException) {
            // SocketTimeoutException is an InterruptedIOException too.
            return failure(UpdateState.NETWORK_ERROR, ModuleUpdateProblem.REQUEST_CANCELLED_OR_TIMED_OUT, detail = error.javaClass.simpleName)
        } catch (error: IOException) {
            return failure(UpdateState.NETWORK_ERROR, ModuleUpdateProblem.CONNECTION_FAILED, detail = error.javaClass.simpleName)
        }
        val release = try {
            JSONObject(body).also { requireNotNull(it.text("tag_name")) }
        } catch (error: Exception) {
            return failure(UpdateState.NETWORK_ERROR, ModuleUpdateProblem.INVALID_CUSTOM_RESPONSE, detail = error.javaClass.simpleName)
        }
        val tag = release.getString("tag_name")
        val assets = release.optJSONArray("assets")?.let { array ->
            (0 until array.length()).mapNotNull { index ->
                val asset = array.optJSONObject(index) ?: return@mapNotNull null
                val name = asset.text("name") ?: return@mapNotNull null
                val url = asset.text("browser_download_url") ?: return@mapNotNull null
                if (!name.endsWith(".apk", ignoreCase = true) || !url.startsWith("https://")) return@mapNotNull null
                ModuleAsset(name, url, asset.optLong("size", 0L), asset.text("content_type"))
            }
        }.orEmpty()
        val version = ReleaseVersionPolicy.officialVersion(tag)
        val state = ReleaseVersionPolicy.compare(VersionIdentity(module.versionCode, module.versionName), tag)
        return ModuleUpdate(
            packageName = module.packageName,
            state = if (state != UpdateState.UP_TO_DATE && assets.isEmpty()) UpdateState.NO_APK else state,
            releaseTag = tag,
            expectedVersionCode = version?.versionCode,
            assets = assets,
            releaseChannel = if (release.optBoolean("prerelease")) ReleaseChannel.BETA else ReleaseChannel.STABLE,
            expectedVersionName = version?.versionName,
            releaseNotes = release.text("body"),
            customRepository = repository,
        )
    }

    private fun detailUrl(packageName: String) = officialBaseUrl + "module/" + packageName + ".json"

    private fun fetchDetail(packageName: String): JSONObject? =
        fetchOrNull(WorkStage.DETAIL_FETCH, "official_detail_fetch", detailUrl(packageName), { false }, "package=$packageName")?.let { body ->
            runCatching { JSONObject(body) }.getOrNull()?.takeIf { it.text("name") == packageName }
        }

    /**
     * The stable pointers come from the release lists the same way as for the vector channels.
     */
    private fun parseEntry(module: JSONObject): OfficialCatalogEntry {
        val latestRelease = module.text("latestRelease")
        val latestBetaRelease = module.text("latestBetaRelease")
        val latestSnapshotRelease = module.text("latestSnapshotRelease")
        fun assets(tag: String?, channel: ReleaseChannel) = tag?.let { findRelease(module, it, channel) }
            ?.let { DiscoveryParser.parseAssets(it.optJSONArray("releaseAssets")) }.orEmpty()
        val vector = VectorCatalogReleases.select(module, DiscoveryParser::parseAssets)
        return OfficialCatalogEntry(
            latestRelease = latestRelease,
            assets = assets(latestRelease, ReleaseChannel.STABLE),
            latestBetaRelease = latestBetaRelease,
            betaAssets = assets(latestBetaRelease, ReleaseChannel.BETA),
            latestSnapshotRelease = latestSnapshotRelease,
            snapshotAssets = assets(latestSnapshotRelease, ReleaseChannel.NIGHTLY),
            vectorStableRelease = vector.stable,
            vectorPrereleaseRelease = vector.prerelease,
            vectorSelectionKnown = true,
        )
    }

    private fun findRelease(module: JSONObject, tag: String, channel: ReleaseChannel): JSONObject? {
        val lists = when (channel.legacyCacheChannel) {
            ReleaseChannel.BETA -> listOf("betaReleases", "releases", "snapshotReleases")
            ReleaseChannel.NIGHTLY -> listOf("snapshotReleases", "betaReleases", "releases")
            else -> listOf("releases", "betaReleases", "snapshotReleases")
        }
        for (key in lists) {
            val array = module.optJSONArray(key) ?: continue
            for (index in 0 until array.length()) {
                val release = array.optJSONObject(index) ?: continue
                if (release.text("tagName") == tag) return release
            }
        }
        return null
    }

    private fun fetchOrNull(stage: WorkStage, event: String, url: String, cancelled: () -> Boolean, context: String = ""): String? =
        WorkPerformance.measure(stage) {
            try {
                fetch(url, cancelled)?.also { AppLog.i(event, "status=success chars=${it.length} $context".trimEnd()) }
            } catch (error: Exception) {
                val code = (error as? HttpStatusException)?.statusCode
                AppLog.w(event, "status=failure reason=${error.javaClass.simpleName} http_code=${code ?: "none"} $context".trimEnd())
                null
            }
        }

    /**
     * Null when cancelled before or while reading. Non-2xx answers throw HttpStatusException.
     */
    private fun fetch(url: String, cancelled: () -> Boolean, accept: String? = null): String? {
        if (cancelled()) return null
        require(url.startsWith("https://")) { "HTTPS is required" }
        val connection = openConnection(URL(url)) as HttpURLConnection
        try {
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.setRequestProperty("User-Agent", USER_AGENT)
            accept?.let { connection.setRequestProperty("Accept", it) }
            val status = connection.responseCode
            if (status !in 200..299) {
                val rateLimited = status == 429 ||
                    (status == HttpURLConnection.HTTP_FORBIDDEN && connection.getHeaderField("x-ratelimit-remaining") == "0")
                throw HttpStatusException(status, rateLimited)
            }
            val output = ByteArrayOutputStream()
            connection.inputStream.use { input ->
                val buffer = ByteArray(16_384)
                while (true) {
                    if (cancelled()) return null
                    val count = input.read(buffer)
                    if (count < 0) break
                    output.write(buffer, 0, count)
                }
            }
            return output.toString(Charsets.UTF_8.name())
        } finally {
            connection.disconnect()
        }
    }

    private fun JSONObject.text(key: String): String? = (opt(key) as? String)?.takeIf(String::isNotBlank)

    private companion object {
        const val TIMEOUT_MS = 15_000
        const val USER_AGENT = "ScopeView-Android"
    }
}
