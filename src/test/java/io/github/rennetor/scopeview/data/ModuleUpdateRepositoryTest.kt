/*
 * Checks ModuleUpdateRepository against StandInServer. It covers resolving the official catalog
 * when root reading failed, filling release assets from per-module details, and joining updates
 * with installed modules. It also covers downloading a checked APK, reading custom release
 * sources, and falling back to a cached catalog when the network source cannot be reached.
 * OfficialCatalogRefresh.resolve combines a root catalog result with a network fetch and parse.
 * The repository then joins the resulting catalog with installed modules into per-package update
 * entries.
 */
package io.github.rennetor.scopeview.data

import android.content.Context
import org.robolectric.RuntimeEnvironment
import io.github.rennetor.scopeview.domain.InstalledModule
import io.github.rennetor.scopeview.domain.ModuleUpdateProblem
import io.github.rennetor.scopeview.domain.OfficialModuleCatalog
import io.github.rennetor.scopeview.domain.ReleaseChannel
import io.github.rennetor.scopeview.domain.UpdateState
import io.github.rennetor.scopeview.stubs.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModuleUpdateRepositoryTest {
    private val context = RuntimeEnvironment.getApplication() as Context
    /**
     * The module is installed at code 110, so a release tagged 120-1.2.0 counts as newer.
     */
    private val alpha = InstalledModule("io.github.stand.alpha", "Alpha Hook", "1.1.0", 110, null, "/data/app/alpha/base.apk")

    @Before
    fun startStandIn() = StandInServer.start()

    /** Slice 6's path: no root catalog, so the repository list; details fill assets; the update downloads. */
    @Test
    fun officialCatalogJoinsUpdateAfterDetailsAndDownloads() {
        // The repository is set to the EDGEONE source, which StandInServer answers for this test.
        val repository = ModuleUpdateRepository().apply { setOfficialSource(RepositorySources.EDGEONE) }
        // Root gave ROOT_DENIED and there is no existing cache, so the catalog can only come from
        // the network fetcher and parser. The cast fails the test if resolve returns anything but
        // Success.
        val resolved = OfficialCatalogRefresh.resolve(
            RootModuleCatalogResult.Failure(RootModuleCatalogResult.Reason.ROOT_DENIED),
            existingCache = null,
            networkFetcher = { repository.fetchOfficialCatalog(it) },
            networkMerge = repository::parseOfficialCatalog,
            now = 5L,
        ) as OfficialCatalogRefreshResult.Success
        val catalog = resolved.snapshot.catalog
        assertEquals(setOf("io.github.stand.alpha", "io.github.stand.bravo", "io.github.stand.charlie", "com.example.alpha"), catalog.entries.keys)
        assertEquals(OfficialCatalogRefresh.SOURCE_OFFICIAL_REPOSITORY, resolved.snapshot.source)
        // channelDefaulted is true because no root result supplied a release channel here.
        assertTrue(resolved.snapshot.channelDefaulted)
        // The list names tags only: without details the newer release has no APK yet.
        assertEquals(UpdateState.NO_APK, repository.joinOfficialCatalog(catalog, listOf(alpha)).getValue(alpha.packageName).state)

        // charlie is listed but its module/<pkg>.json answers 404.
        val details = repository.refreshOfficialDetails(catalog, listOf("io.github.stand.alpha", "io.github.stand.charlie"))
        // Two packages were asked for and the split is one each: alpha's details load, and
        // charlie's 404 counts as the one failure.
        assertEquals(1, details.succeeded)
        assertEquals(1, details.failed)
        val update = repository.joinOfficialCatalog(details.catalog, listOf(alpha)).getValue(alpha.packageName)
        assertEquals(UpdateState.UPDATE_AVAILABLE, update.state)
        // The expected code 120 is the number before the dash in the tag 120-1.2.0.
        assertEquals("120-1.2.0", update.releaseTag)
        assertEquals(120L, update.expectedVersionCode)
        // Details kept across a catalog that lists tags only (BackgroundUpdateCheck's merge).
        val merged = OfficialCatalogRefresh.mergeOfficialDetails(catalog, details.catalog.entries)
        assertEquals(update.assets, merged.entries.getValue(alpha.packageName).assets)

        // The single asset is downloaded and checked against expected code 120, and the trailing
        // lambda does nothing.
        val apk = VerifiedApkDownloader(context).download(alpha, update.assets.single(), update.expectedVersionCode) {}
        assertEquals(alpha.packageName, apk.packageName)
        assertEquals(120L, apk.versionCode)
        // The notes come back as HTML with the ampersand still escaped.
        assertEquals("<p>Clock fixes &amp; cleanup.</p>", repository.fetchReleaseNotes(alpha.packageName, "120-1.2.0"))
        // The beta tag is looked up on the BETA channel and yields one asset.
        val beta = repository.fetchOfficialReleaseAssets(alpha.packageName, "125-1.3.0-beta1", ReleaseChannel.BETA)
        assertEquals(listOf("alpha-1.3.0-beta1.apk"), beta?.map { it.name })
    }

    @Test
    fun customGitHubSourcesMapAnswers() {
        // The map is written straight into the preferences that ModuleSourceStore reads, with one
        // full repository address and two owner/name forms. commit is synchronous, so load sees
        // it.
        context.getSharedPreferences("module_sources", Context.MODE_PRIVATE).edit().putString(
            "sources_v1",
            """{"io.github.stand.delta":"https://github.com/stand-dev/delta","io.github.stand.echo":"stand-dev/gone","io.github.stand.fox":"stand-dev/busy"}""",
        ).commit()
        val sources = ModuleSourceStore(context).load()
        val repository = ModuleUpdateRepository()
        // Each module is built at code 10 with an empty path, so only the package name differs
        // between calls.
        fun check(packageName: String) =
            repository.checkCustom(InstalledModule(packageName, packageName, "1.0", 10, null, ""), sources.getValue(packageName))

        val delta = check("io.github.stand.delta")
        // "v2.0" carries no version code, so the release is a candidate.
        assertEquals(UpdateState.CANDIDATE, delta.state)
        assertEquals(listOf("delta-2.0.apk"), delta.assets.map { it.name })
        assertEquals("Adds a quick tile.", delta.releaseNotes)
        assertEquals(sources["io.github.stand.delta"], delta.customRepository)

        // The echo source answers 404, which maps to CUSTOM_RELEASE_NOT_FOUND with the status
        // kept.
        val gone = check("io.github.stand.echo")
        assertEquals(ModuleUpdateProblem.CUSTOM_RELEASE_NOT_FOUND, gone.problem)
        assertEquals(404, gone.httpStatus)
        val busy = check("io.github.stand.fox")
        // For fox, the rate limit shows both as the state and as the problem.
        assertEquals(UpdateState.RATE_LIMITED, busy.state)
        assertEquals(ModuleUpdateProblem.RATE_LIMITED, busy.problem)
    }

    @Test
    fun unreachableRepositoryKeepsCacheOrReportsRootReason() {
        // The .invalid host cannot resolve, so every network fetch fails.
        val repository = ModuleUpdateRepository().apply { setOfficialSource("https://unmapped.invalid/") }
        // The cached snapshot holds an empty catalog on BETA with time 9.
        val cached = OfficialCatalogSnapshot(OfficialModuleCatalog(emptyMap(), ReleaseChannel.BETA), "LSP_MANAGER_REPO_CACHE", 9L, false)
        fun resolve(cache: OfficialCatalogSnapshot?) = OfficialCatalogRefresh.resolve(
            RootModuleCatalogResult.Failure(RootModuleCatalogResult.Reason.TIMEOUT),
            cache,
            { repository.fetchOfficialCatalog(it) },
            repository::parseOfficialCatalog,
            now = 5L,
        )
        // With a cache, resolve returns that snapshot unchanged and flags networkFailed. Without
        // one, it fails with root's TIMEOUT reason and still flags the network failure.
        assertEquals(OfficialCatalogRefreshResult.Success(cached, networkFailed = true), resolve(cached))
        assertEquals(
            OfficialCatalogRefreshResult.Failure(RootModuleCatalogResult.Reason.TIMEOUT, networkFailed = true),
            resolve(null),
        )
    }
}
