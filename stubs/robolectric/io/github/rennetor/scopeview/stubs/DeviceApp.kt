// Stand-in for Android's own part of the app on the stand-in device (Robolectric side): the app's data folder /data/user_de/<user>/<package> in the device folder, owned by the app's uid as Android makes it at install, and delivery of the broadcasts that stubs/am recorded.
package io.github.rennetor.scopeview.stubs

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.Process
import java.io.File
import java.nio.file.Files
import org.robolectric.Shadows.shadowOf

object DeviceApp {
    private val device get() = File(System.getenv("SCOPEVIEW_DEVICE") ?: "target/device")

    /** The app's uid is Robolectric's Process.myUid() (a random app uid per test JVM), so the folder is made here, not by device-init. */
    fun makeDataFolder(context: Context) {
        val folder = File(device, "data/user_de/${Process.myUid() / 100_000}/${context.packageName}")
        check(folder.isDirectory || folder.mkdirs()) { "cannot make $folder" }
        Files.setAttribute(folder.toPath(), "unix:uid", Process.myUid())
    }

    /** Sends the app, as the activity manager would, each broadcast in broadcasts.txt for its user and package; the record is then emptied. */
    fun deliverBroadcasts(context: Context) {
        val record = File(device, "broadcasts.txt").takeIf { it.isFile } ?: return
        val user = (Process.myUid() / 100_000).toString()
        for ((to, action, component) in record.readLines().map { it.split('|') }) {
            val target = ComponentName.unflattenFromString(component)
            if ((to == "all" || to == user) && target?.packageName == context.packageName) {
                context.sendBroadcast(Intent(action).setComponent(target))
            }
        }
        record.delete()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
