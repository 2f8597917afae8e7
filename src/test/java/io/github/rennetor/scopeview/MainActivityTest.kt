/*
 * Runs MainActivity through Robolectric on SDK 35, with DevicePackageManager shadowing the package
 * manager, and finds views by their visible text as a user would. Before each test StandInServer
 * starts and stubs/device-init rebuilds target/device; the test then taps tabs and buttons and
 * polls the screen, idling the main looper on each round so work posted to the UI runs. close()
 * tears the activity down after each test. Several flows begin with Request root on the Apps tab,
 * because the scope list, the manager's catalog and the manager's channel are read through root.
 */
package io.github.rennetor.scopeview

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.github.rennetor.scopeview.data.BackgroundUpdateStore
import io.github.rennetor.scopeview.data.BootRestore
import io.github.rennetor.scopeview.data.RootBootRestore
import io.github.rennetor.scopeview.stubs.DeviceApp
import io.github.rennetor.scopeview.stubs.DevicePackageManager
import io.github.rennetor.scopeview.stubs.StandInServer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Drives MainActivity as a user would, by the text on screen, against the stand-in device
 * (target/device, whose packages the app's PackageManager answers from) and the stand-in HTTPS
 * server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], shadows = [DevicePackageManager::class])
class MainActivityTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun standIns() {
        StandInServer.start()
        assertEquals(0, ProcessBuilder("sh", "stubs/device-init", "target/device").inheritIO().start().waitFor())
    }

    /**
     * Walks the view tree depth-first from the decor view and collects every TextView, which
     * includes buttons and edit fields, in layout order.
     */
    private fun Activity.texts(): List<TextView> {
        val found = mutableListOf<TextView>()
        fun visit(view: View) {
            if (view is TextView) found += view
            if (view is ViewGroup) (0 until view.childCount).forEach { visit(view.getChildAt(it)) }
        }
        visit(window.decorView)
        return found
    }

    /**
     * The main looper is idled before every check, so UI updates posted by background work are
     * applied; after 30 seconds it fails and lists every text on screen.
     */
    private fun Activity.await(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what; screen: ${texts().map { it.text }}" }
            Thread.sleep(20)
        }
    }

    /**
     * Matches a substring of any text, not the whole text.
     */
    private fun Activity.shows(part: String) = texts().any { part in it.text }

    /** Clicks the button labelled [label]; with [near], the one in the row that shows that text. */
    private fun Activity.click(label: String, near: String? = null) {
        // Without near, the first clickable text equal to label wins. With near, it climbs from
        // the first text containing near, and at each ancestor returns a matching button inside
        // that ancestor, so the button sharing the smallest container with the row is chosen, for
        // example the Update button of that row rather than another row's.
        fun target(): View? {
            val buttons = texts().filter { it.isClickable && it.text.toString() == label }
            if (near == null) return buttons.firstOrNull()
            val row = texts().firstOrNull { near in it.text } ?: return null
            var parent = row.parent as? View
            while (parent != null) {
                buttons.firstOrNull { button -> generateSequence(button.parent as? View) { it.parent as? View }.contains(parent) }
                    ?.let { return it }
                parent = parent.parent as? View
            }
            return null
        }
        // The target is looked up again after the wait, since the screen may have been rebuilt
        // meanwhile.
        await("button $label${near?.let { " near $it" }.orEmpty()}") { target() != null }
        target()!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Tabs show a count and, when selected, brackets: "[Updates (1)]". */
    private fun Activity.tab(name: String) {
        // Brackets and the count are stripped, so "[Updates (1)]" matches "Updates"; first()
        // throws if no tab has that name.
        val tab = texts().first { it.isClickable && it.text.toString().removeSurrounding("[", "]").substringBefore(" (") == name }
        tab.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Kept so close() can tear the activity down, and so a test can destroy it and start a new
     * one.
     */
    private var controller: ActivityController<MainActivity>? = null

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().also { controller = it }.get()

    // Closes ScopeViewState, so no work of this test runs on into the next one's fresh device.
    @After
    fun close() {
        // The controller is null when start() was never called, hence the safe calls.
        controller?.pause()?.stop()?.destroy()
    }

    @Test
    fun scopesAreReadThroughRoot() {
        val activity = start()
        activity.tab("Apps")
        activity.click("Request root")
        // The notes app row must show one of two modules enabled, Alpha Hook on and Beta Tweaks
        // off.
        activity.await("scopes") { activity.shows("(com.example.notes), 1/2 enabled\n  - Alpha Hook: on\n  - Beta Tweaks: off") }
    }

    @Test
    fun oneModuleIsUpdated() {
        val activity = start()
        activity.tab("Apps")
        activity.click("Request root")
        // Root access also reads the catalog from the manager's cache.
        activity.tab("Updates")
        // The Update button is taken from the row naming the alpha module and package.
        activity.click("Update", near = "Alpha Hook (com.example.alpha)")
        activity.await("install") { activity.shows("updated to 1.3") }
        // The device's packages.txt must then record com.example.alpha with version name 1.3.
        assertTrue(File("target/device/packages.txt").readText().contains("com.example.alpha|10201|4|1.3"))
    }

    @Test
    fun discoverFeedShowsDetailsWithReadme() {
        val activity = start()
        activity.tab("Discover")
        activity.click("Details", near = "Alpha Hook (io.github.stand.alpha)")
        activity.await("README") { activity.shows("Moves the clock.") }
        // On STABLE the stable release is offered first, though the beta is newer.
        assertEquals("Install alpha-1.2.0.apk", activity.texts().first { it.text.startsWith("Install ") }.text.toString())
    }

    @Test
    fun discoverFollowsTheManagersBetaChannel() {
        val activity = start()
        activity.tab("Apps")
        // The manager's preferences on the device choose CHANNEL_BETA; root reads them with its cache.
        activity.click("Request root")
        activity.tab("Discover")
        // "channel BETA" appears only once root has read the manager's settings.
        activity.await("manager channel") { activity.shows("channel BETA") }
        // Clicking the channel button leaves the manager's channel, and the app's own channel,
        // NIGHTLY here, is shown; Follow manager channel goes back to BETA.
        activity.click("Channel: BETA")
        activity.await("own channel") { activity.shows("channel NIGHTLY") }
        activity.click("Follow manager channel")
        activity.await("manager channel again") { activity.shows("channel BETA") }
        activity.click("Details", near = "Alpha Hook (io.github.stand.alpha)")
        // On BETA the details offer the beta APK.
        activity.await("beta release") { activity.texts().firstOrNull { it.text.startsWith("Install ") }?.text == "Install alpha-1.3.0-beta1.apk" }
    }

    @Test
    fun settingIsChangedExportedAndImported() {
        val activity = start()
        activity.tab("Settings")
        // The button shows the current state, so clicking On turns the check off.
        activity.click("On", near = "Background update check")
        activity.await("the switch") { !BackgroundUpdateStore(context).enabled }

        val backup = File(context.cacheDir, "backup.json")
        val document = Uri.parse("content://documents/backup.json")
        // Both suppliers use the same URI and the same file, so the import reads exactly what the
        // export wrote.
        shadowOf(context.contentResolver).registerOutputStreamSupplier(document) { backup.outputStream() }
        shadowOf(context.contentResolver).registerInputStreamSupplier(document) { backup.inputStream() }
        activity.click("Export settings")
        val export = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, export.intent.action)
        // receiveResult answers the document picker as if the user chose that URI.
        shadowOf(activity).receiveResult(export.intent, Activity.RESULT_OK, Intent().setData(document))
        activity.await("export") { activity.shows("Settings exported") }
        assertTrue(backup.readText().contains("background_updates"))

        // The check is turned back on between export and import, so only the import can turn it
        // off again.
        activity.click("Off", near = "Background update check")
        activity.await("the switch") { BackgroundUpdateStore(context).enabled }
        activity.click("Import settings")
        val import = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, import.intent.action)
        shadowOf(activity).receiveResult(import.intent, Activity.RESULT_OK, Intent().setData(document))
        activity.await("import") { !BackgroundUpdateStore(context).enabled }
    }

    @Test
    fun rootBootHookRunsAtBootAndRestores() {
        DeviceApp.makeDataFolder(context)
        val activity = start()
        activity.tab("Apps")
        activity.click("Request root")
        // Beta Tweaks shown as off means the root scope read has finished.
        activity.await("root") { activity.shows("Beta Tweaks: off") }
        activity.tab("Settings")
        // Off and on again, so this test's fresh device gets the hook whatever an earlier test left behind.
        val status = RootBootRestore.preferences(context)
        activity.click("On", near = "Boot restore")
        activity.await("the removal") { status.getString("status", null) == "removed" }
        activity.click("Off", near = "Boot restore")
        activity.await("the hook") { status.getString("status", null) == "installed" }

        // The root manager runs the hook at boot; it sends the broadcast, which Android then delivers.
        assertEquals(0, ProcessBuilder("sh", "stubs/boot").inheritIO().start().waitFor())
        // The hook's status file must record the phase broadcast_sent.
        assertTrue("phase=broadcast_sent" in File("target/device/data/adb/service.d/scopeview-boot-u0.status").readLines())
        // DeviceApp.deliverBroadcasts hands the broadcasts sent on the device to the app.
        DeviceApp.deliverBroadcasts(context)
        // The restore must record ROOT as its source, not SYSTEM.
        activity.await("the restore") { status.getString("last_boot_restore_source", null) == BootRestore.ROOT }
    }

    @Test
    fun logsAreExportedAndShared() {
        val activity = start()
        activity.tab("Settings")
        activity.click("Share logs")
        activity.await("log export") { activity.shows("Logs exported:") }
        // single() requires exactly one file in the log-export cache directory.
        val file = File(File(context.cacheDir, "log-export").listFiles()!!.single().path)
        val text = file.readText()
        assertTrue(text.startsWith("ScopeView diagnostic log"))
        assertTrue(text.contains("\"type\":\"capture\""))
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The shared stream's URI must use the app's "io.github.rennetor.scopeview.files"
        // authority.
        assertEquals("io.github.rennetor.scopeview.files", send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.authority)
    }

    @Test
    fun appSortIsChangedAndKept() {
        var activity = start()
        activity.tab("Apps")
        activity.click("Request root")
        // App rows contain " enabled\n"; the text before the first comma is the "Label (package)"
        // part.
        val rows = { screen: Activity -> screen.texts().map { it.text.toString() }.filter { " enabled\n" in it }.map { it.substringBefore(",") } }
        activity.await("scopes") { rows(activity).size == 3 }
        val ascending = rows(activity)
        assertEquals("Chrome (com.android.chrome)", ascending.first())
        // The order button reverses the row order.
        activity.click("Order: ascending")
        assertEquals(ascending.reversed(), rows(activity))
        // The activity is destroyed and a new one started, and the reversed order must still hold.
        controller!!.pause().stop().destroy()
        activity = start()
        activity.tab("Apps")
        activity.await("apps again") { rows(activity).size == 3 }
        assertEquals(ascending.reversed(), rows(activity))
    }

    @Test
    fun discoverIsSearchedBookmarkedAndHidden() {
        val activity = start()
        activity.tab("Discover")
        activity.await("catalog") { activity.shows("(io.github.stand.charlie)") }
        // The search field is found by its hint.
        val search = activity.texts().first { it.hint?.toString() == "Search Discover" }
        search.text = "volume"
        // "volume" keeps bravo and drops charlie.
        activity.await("search") { activity.shows("(io.github.stand.bravo)") && !activity.shows("(io.github.stand.charlie)") }
        activity.click("Bookmark", near = "(io.github.stand.bravo)")
        search.text = ""
        activity.click("Bookmarks")
        // The Bookmarks filter shows only bravo, with the [saved] marker.
        activity.await("bookmarks") { activity.shows("(io.github.stand.bravo)") && activity.shows("[saved]") && !activity.shows("(io.github.stand.charlie)") }
        activity.click("Hide module", near = "(io.github.stand.bravo)")
        // A hidden module leaves the list and the unblock button counts it.
        activity.await("hidden") { !activity.shows("(io.github.stand.bravo)") && activity.shows("Unblock all (1)") }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun longScreenshotDrawsTheWholePage() {
        val activity = start()
        activity.tab("Discover")
        activity.await("catalog") { activity.shows("(io.github.stand.charlie)") }
        activity.click("Long screenshot")
        activity.await("screenshot") { activity.shows("Screenshot saved:") }
        // Read as bytes: native decodeFile reaches into java.io.FileDescriptor, which the JVM does not open.
        val png = activity.getExternalFilesDir("screenshots")!!.listFiles()!!.single().readBytes()
        // A picture taller than the display shows the whole scrolled page was drawn.
        assertTrue(BitmapFactory.decodeByteArray(png, 0, png.size).height > activity.resources.displayMetrics.heightPixels)
    }

    @Test
    fun buttonGridTakesButtonsPastItsRows() {
        // Five buttons at least 40 wide in a grid exactly 100 wide take two columns, so they need
        // three rows, ceil(5 / 2).
        val grid = ResponsiveButtonGrid(context, 8)
        repeat(5) { grid.addModeButton(View(context).apply { minimumWidth = 40 }) }
        grid.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        assertEquals(2, grid.columnCount)
        assertEquals(3, grid.rowCount)
    }
}
