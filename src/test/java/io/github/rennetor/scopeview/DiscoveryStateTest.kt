/*
 * Checks DiscoveryState's catalog loading against StandInServer, and ReadmeHtml.prepare on an img
 * tag with unquoted attributes. The catalog test loads the feed, checks which packages count as
 * seen after the first load, requests details for one module that succeeds and one whose detail
 * request answers 404, then opens a second DiscoveryState that must come up from the cached
 * catalog. DiscoveryState works in the background, so every check polls current() through
 * awaitUntil.
 */
package io.github.rennetor.scopeview

import android.content.Context
import org.robolectric.RuntimeEnvironment
import io.github.rennetor.scopeview.data.DiscoveryStore
import io.github.rennetor.scopeview.domain.ReadmeHtml
import io.github.rennetor.scopeview.stubs.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DiscoveryStateTest {
    private val context = RuntimeEnvironment.getApplication() as Context
    /**
     * The four packages the StandInServer feed lists.
     */
    private val packages = setOf("io.github.stand.alpha", "io.github.stand.bravo", "io.github.stand.charlie", "com.example.alpha")

    @Before
    fun startStandIn() = StandInServer.start()

    /**
     * Polls every 20 ms for up to 20 seconds, failing with the last snapshot, and returns a fresh
     * snapshot once the condition holds.
     */
    private fun DiscoveryState.awaitUntil(condition: (DiscoverySnapshot) -> Boolean): DiscoverySnapshot {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition(current())) {
            check(System.currentTimeMillis() < deadline) { "Timed out at ${current()}" }
            Thread.sleep(20)
        }
        return current()
    }

    @Test
    fun catalogLoadsCachesAndMergesDetails() {
        val state = DiscoveryState(context)
        state.refresh()
        val loaded = state.awaitUntil { !it.loading && it.modules.isNotEmpty() }
        assertEquals(packages, loaded.modules.map { it.packageName }.toSet())
        assertNull(loaded.error)
        // The first catalog counts as seen as a whole.
        assertTrue(loaded.unseenInitialized)
        assertEquals(packages, loaded.seenPackages)
        // A non-null fetchedAtMillis shows the loaded catalog was written to DiscoveryStore.
        assertNotNull(DiscoveryStore(context).readCatalog()?.fetchedAtMillis)

        state.loadDetails("io.github.stand.alpha")
        // charlie's module/<pkg>.json answers 404.
        state.loadDetails("io.github.stand.charlie")
        // An empty detailsLoading set means both detail requests have ended, whether they
        // succeeded or not.
        val detailed = state.awaitUntil { it.detailsLoading.isEmpty() }
        val alpha = detailed.modules.single { it.packageName == "io.github.stand.alpha" }
        assertTrue(alpha.readmeHtml!!.contains("docs/screen.png"))
        assertEquals(listOf("Stand Dev", "alice-k"), alpha.contributors.map { it.displayName })
        assertEquals(setOf("io.github.stand.charlie"), detailed.detailsFailed)
        // The first state is closed before the second one reads the cache.
        state.close()

        // A new state reads the cached catalog without a network refresh.
        val restarted = DiscoveryState(context)
        restarted.ensureLoaded()
        assertEquals(packages, restarted.awaitUntil { it.modules.isNotEmpty() }.modules.map { it.packageName }.toSet())
        restarted.close()
    }

    @Test
    fun readmeTagWhoseUnquotedValueHoldsAnApostropheIsRead() {
        // The unquoted alt value Alpha's is kept whole; src becomes "scopeview-image:0", the index
        // of the image in prepared.images, and the tag is followed by a closing link tag.
        val prepared = ReadmeHtml.prepare("<p>Look:</p><img src=docs/shot.png alt=Alpha's>", "https://github.com/stand/alpha/")
        assertEquals(listOf("Alpha's"), prepared.images.map { it.alt })
        assertTrue(prepared.html.endsWith("<img src=\"scopeview-image:0\" alt=\"Alpha's\"></a>"))
    }
}
