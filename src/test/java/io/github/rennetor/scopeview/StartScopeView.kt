package io.github.rennetor.scopeview

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import io.github.rennetor.scopeview.stubs.DevicePackageManager
import io.github.rennetor.scopeview.stubs.StandInServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start, not a test: MainActivity on Robolectric (the Android host's stand-in) with the
 * stand-in device and HTTPS server up. It lets the app load, asks for root as a user would, then saves a
 * screenshot of each page to target/screenshots/. Run it as the README says:
 * `mvn -B test -Dtest=StartScopeView -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], shadows = [DevicePackageManager::class], qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartScopeView {
    @Test
    fun start() {
        StandInServer.start()
        check(ProcessBuilder("sh", "stubs/device-init", "target/device").inheritIO().start().waitFor() == 0)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleFor(3_000)
        // As a user would: grant root, which reads the scopes and the modules through the device.
        click(activity, "Apps")
        click(activity, "Request root")
        idleFor(5_000)
        val out = File("target/screenshots").apply { mkdirs() }
        for (page in listOf("Apps", "Updates", "Discover", "Settings")) {
            click(activity, page)
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File(out, "$page.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("ScopeView: saved ${File(out, "$page.png")}")
        }
    }

    /** Clicks the button whose text starts with [label] (the selected tab shows in brackets). */
    private fun click(activity: MainActivity, label: String) {
        buttons(activity.window.decorView).first { it.text.removePrefix("[").startsWith(label) }.performClick()
        idleFor(2_000)
    }

    private fun idleFor(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    private fun buttons(view: View): List<Button> = when (view) {
        is Button -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { buttons(view.getChildAt(it)) }
        else -> emptyList()
    }
}
