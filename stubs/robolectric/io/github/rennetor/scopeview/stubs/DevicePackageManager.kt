// Stand-in for the device's package manager on the app side (a Robolectric shadow): package lookups answer from the device folder's packages.txt, so the app sees what stubs/pm installed or removed.
package io.github.rennetor.scopeview.stubs

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import java.io.File
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class DevicePackageManager : ShadowApplicationPackageManager() {
    // Packages not on the device (this app itself) fall through to Robolectric's own list.
    override fun getPackageInfo(packageName: String?, flags: Int): PackageInfo? =
        devicePackage(packageName) ?: super.getPackageInfo(packageName, flags)

    // The PackageInfoFlags form (API 33+).
    override fun getPackageInfo(packageName: String?, flags: Any?): PackageInfo? =
        devicePackage(packageName) ?: super.getPackageInfo(packageName, flags)

    override fun getApplicationInfo(packageName: String?, flags: Int): ApplicationInfo? =
        devicePackage(packageName)?.applicationInfo ?: super.getApplicationInfo(packageName, flags)

    private fun devicePackage(packageName: String?): PackageInfo? {
        val device = File(System.getenv("SCOPEVIEW_DEVICE") ?: "target/device")
        val user = android.os.Process.myUid() / 100_000
        val list = File(device, "packages.txt").takeIf { it.isFile } ?: return null
        val fields = list.readLines().map { it.split('|') }
            .firstOrNull { it.size >= 8 && it[0] == packageName && user.toString() in it[5].split(',') }
            ?: return null
        val application = ApplicationInfo().apply {
            this.packageName = fields[0]
            uid = user * 100_000 + fields[1].toInt()
            flags = if (fields[4] == "1") ApplicationInfo.FLAG_SYSTEM else 0
            sourceDir = File(device, "data/app/${fields[0]}/base.apk").absolutePath
            publicSourceDir = sourceDir
            enabled = true
            nonLocalizedLabel = fields[6]
            metaData = fields[7].split(';').filter { '=' in it }.takeIf { it.isNotEmpty() }?.let { pairs ->
                Bundle().apply { pairs.forEach { putString(it.substringBefore('='), it.substringAfter('=')) } }
            }
        }
        return PackageInfo().apply {
            this.packageName = fields[0]
            versionName = fields[3].ifEmpty { null }
            longVersionCode = fields[2].toLong()
            applicationInfo = application
        }
    }
}
