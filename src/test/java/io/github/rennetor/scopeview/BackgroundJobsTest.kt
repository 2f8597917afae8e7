/*
 * Exercises the background features on the Robolectric application: scheduling and running the
 * periodic update job, the update reminder notification, restore on BOOT_COMPLETED, the root boot
 * hook script, the shortcut notification and the recovery foreground service. Before each test the
 * notification permission is granted and stubs/device-init rebuilds target/device, the folder
 * whose files the root-side assertions read. Work that ends on other threads is awaited either by
 * polling with awaitTrue or by a CountDownLatch counted down in a completion callback. Several
 * assertions read SharedPreferences keys by name, so they depend on the names the production
 * classes use.
 */
package io.github.rennetor.scopeview

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import android.provider.Settings
import io.github.rennetor.scopeview.data.AutomaticApkCleanup
import io.github.rennetor.scopeview.data.Autostart
import io.github.rennetor.scopeview.data.AutostartSettings
import io.github.rennetor.scopeview.data.BackgroundUpdateResult
import io.github.rennetor.scopeview.data.BackgroundUpdateScheduler
import io.github.rennetor.scopeview.data.BackgroundUpdateStore
import io.github.rennetor.scopeview.data.BootRestore
import io.github.rennetor.scopeview.data.IgnoredUpdatesStore
import io.github.rennetor.scopeview.data.ModuleUpdateReminder
import io.github.rennetor.scopeview.data.RootBootRestore
import io.github.rennetor.scopeview.data.ShortcutNotification
import io.github.rennetor.scopeview.domain.InstalledModule
import io.github.rennetor.scopeview.domain.OfficialModuleCatalog
import io.github.rennetor.scopeview.domain.ReleaseChannel
import io.github.rennetor.scopeview.stubs.StandInServer
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Jobs 11-14 of the guide: background check, boot restore, shortcut notification, autostart. */
@RunWith(RobolectricTestRunner::class)
class BackgroundJobsTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    /**
     * The shadow of this manager lists what the code under test posted or cancelled.
     */
    private val notifications = context.getSystemService(NotificationManager::class.java)!!
    private val device = File("target/device")

    @Before
    fun grantNotificationsOnAFreshDevice() {
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The script must exit with 0, so a failed device reset stops the test before any
        // assertion.
        assertEquals(0, ProcessBuilder("sh", "stubs/device-init", "target/device").inheritIO().start().waitFor())
    }

    /**
     * Polls every 20 ms and fails with the given description after 20 seconds; used where the work
     * under test finishes on a background thread.
     */
    private fun awaitTrue(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /**
     * The label is the last package segment, so "com.example.alpha" becomes "alpha", at version
     * "1.0" with code 1.
     */
    private fun module(packageName: String) = InstalledModule(packageName, packageName.substringAfterLast('.'), "1.0", 1, null, "/data/app/$packageName/base.apk")

    @Test
    fun updateJobIsScheduledWhileEitherFeatureIsOn() {
        val scheduler = context.getSystemService(JobScheduler::class.java)!!
        // With default settings sync schedules the job, which must be periodic, persisted and
        // bound to ModuleUpdateJobService.
        BackgroundUpdateScheduler.sync(context)
        val job = scheduler.getPendingJob(BackgroundUpdateScheduler.JOB_ID)!!
        assertEquals(ComponentName(context, ModuleUpdateJobService::class.java), job.service)
        assertTrue(job.isPeriodic && job.isPersisted)
        // Checks off: the APK cleanup still needs the job.
        BackgroundUpdateStore(context).enabled = false
        BackgroundUpdateScheduler.sync(context)
        assertNotNull(scheduler.getPendingJob(BackgroundUpdateScheduler.JOB_ID))
        // Only when both the background check and the automatic APK cleanup are off does sync
        // cancel the job.
        AutomaticApkCleanup(context).enabled = false
        BackgroundUpdateScheduler.sync(context)
        assertNull(scheduler.getPendingJob(BackgroundUpdateScheduler.JOB_ID))
    }

    /** Installs a legacy module into the test's package manager, as the ordinary scan sees it. */
    private fun installModule(packageName: String, versionCode: Long) = shadowOf(context.packageManager).installPackage(
        PackageInfo().apply {
            this.packageName = packageName
            longVersionCode = versionCode
            applicationInfo = ApplicationInfo().apply {
                this.packageName = packageName
                sourceDir = "/data/app/$packageName/base.apk"
                // The xposedmodule metadata flag set to true is what marks this package as a
                // legacy module.
                metaData = Bundle().apply { putBoolean("xposedmodule", true) }
            }
        },
    )

    /** Starts the job as JobScheduler would and waits for jobFinished. */
    private fun runUpdateJob() {
        // JobParameters has no public constructor; the job reads nothing from it.
        val constructor = JobParameters::class.java.declaredConstructors.maxBy { it.parameterCount }
        // Arguments are filled by type: every int gets JOB_ID, every boolean false, and every
        // other parameter null.
        val arguments = constructor.parameterTypes.map {
            when (it) {
                Int::class.javaPrimitiveType -> BackgroundUpdateScheduler.JOB_ID
                Boolean::class.javaPrimitiveType -> false
                else -> null
            }
        }
        val service = Robolectric.buildService(ModuleUpdateJobService::class.java).create().get()
        // onStartJob must return true, meaning the work goes on after it returns; the test then
        // waits until the service calls jobFinished.
        assertTrue(service.onStartJob(constructor.newInstance(*arguments.toTypedArray()) as JobParameters))
        awaitTrue("jobFinished") { shadowOf(service).isJobFinished }
    }

    @Test
    fun updateJobPostsTheReminderAndCancelsItWhenNoUpdateRemains() {
        // StandInServer serves the repository whose releases the job compares with the installed
        // versions.
        StandInServer.start()
        // The ordinary scan finds two modules that the stand-in repository has newer releases of.
        installModule("io.github.stand.alpha", 110)
        installModule("io.github.stand.bravo", 20)
        runUpdateJob()
        // single() also fails if more than one notification was posted; both updates share one
        // reminder.
        val reminder = shadowOf(notifications).allNotifications.single()
        assertEquals("2 module updates available", reminder.extras.getString(Notification.EXTRA_TITLE))

        // With root the stand-in device's complete scan is read; its alpha is updated first, so no update remains.
        val update = File(device, "apks/com.example.alpha_4.apk").absolutePath
        // The package is replaced through su on the device from the apks/com.example.alpha_4.apk
        // file, and the command must exit with 0.
        assertEquals(0, ProcessBuilder("su", "-c", "pm install -r --user 0 $update").inheritIO().start().waitFor())
        // commit() writes synchronously, so the next job run already sees root_scan_granted in
        // scope_read_status.
        context.getSharedPreferences("scope_read_status", 0).edit().putBoolean("root_scan_granted", true).commit()
        runUpdateJob()
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
    }

    @Test
    fun reminderCountsUnignoredUpdatesAndSurvivesPartialChecks() {
        // The catalog is empty, yet the reminder still counts two updates, so the count comes from
        // the module list in BackgroundUpdateResult.
        val catalog = OfficialModuleCatalog(emptyMap(), ReleaseChannel.STABLE)
        val two = listOf(module("com.example.alpha"), module("com.example.beta"))
        // Returns null when nothing is posted and fails when more than one notification is.
        fun posted(): Notification? = shadowOf(notifications).allNotifications.singleOrNull()
        ModuleUpdateReminder(context).show(BackgroundUpdateResult(catalog, two, incomplete = false))
        assertEquals("2 module updates available", posted()!!.extras.getString(Notification.EXTRA_TITLE))
        // Tapping the reminder opens an intent flagged with EXTRA_OPENED_FROM_UPDATE_NOTIFICATION
        // set to true.
        val tap = shadowOf(posted()!!.contentIntent).savedIntent
        assertTrue(tap.getBooleanExtra(ModuleUpdateReminder.EXTRA_OPENED_FROM_UPDATE_NOTIFICATION, false))

        // With the same two modules passed again, ignoring beta lowers the count from 2 to 1.
        IgnoredUpdatesStore(context).setIgnored("com.example.beta", true)
        ModuleUpdateReminder(context).show(BackgroundUpdateResult(catalog, two, incomplete = false))
        assertEquals("1 module update available", posted()!!.extras.getString(Notification.EXTRA_TITLE))
        // A partial check with nothing found keeps the reminder; a complete one removes it.
        ModuleUpdateReminder(context).show(BackgroundUpdateResult(catalog, emptyList(), incomplete = true))
        assertNotNull(posted())
        ModuleUpdateReminder(context).show(BackgroundUpdateResult(catalog, emptyList(), incomplete = false))
        assertNull(posted())
    }

    @Test
    fun bootRestoreRunsOncePerBootCount() {
        // Boot count 7 is the value the first restore is expected to store as
        // completed_system_boot.
        Settings.Global.putInt(context.contentResolver, Settings.Global.BOOT_COUNT, 7)
        val preferences = RootBootRestore.preferences(context)
        // setPackage limits the broadcast to this app; idling the main looper delivers it, and the
        // restore then finishes on another thread, hence the polling.
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.packageName))
        shadowOf(context.mainLooper).idle()
        awaitTrue("the first restore") { preferences.getInt("completed_system_boot", -1) == 7 }
        assertEquals(BootRestore.SYSTEM, preferences.getString("last_boot_restore_source", null))
        // A finished restore also leaves the update job scheduled.
        assertNotNull(context.getSystemService(JobScheduler::class.java)!!.getPendingJob(BackgroundUpdateScheduler.JOB_ID))

        // Timestamp 1 serves as a mark: a second restore on the same boot count would overwrite
        // it.
        preferences.edit().putLong("last_boot_restore_at", 1L).commit()
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.packageName))
        shadowOf(context.mainLooper).idle()
        // Restores run in order on one thread, so this one ends after the second broadcast's.
        val done = CountDownLatch(1)
        // The latch is counted down from this call's completion callback, and the wait is bounded
        // at 20 seconds.
        BootRestore.restore(context, BootRestore.SYSTEM) { done.countDown() }
        assertTrue(done.await(20, TimeUnit.SECONDS))
        // The mark is unchanged, so the second broadcast for boot 7 ran no restore.
        assertEquals(1L, preferences.getLong("last_boot_restore_at", 0L))
    }

    @Test
    fun rootBootHookIsInstalledAndRemovedOnTheDevice() {
        // The hook script for user 0 inside the device folder's service.d directory.
        val hook = File(device, "data/adb/service.d/scopeview-boot-u0.sh")
        val status = RootBootRestore.preferences(context)
        // RootBootRestore outlives each test and skips a request equal to its last one; a request without root moves it on.
        RootBootRestore.sync(context)
        RootBootRestore.sync(context, rootGranted = true)
        awaitTrue("the hook") { status.getString("status", null) == "installed" }
        // The script's second line is the header naming user 0, and its body addresses the app's
        // BootRestoreReceiver component.
        assertEquals("# ScopeView root boot user=0", hook.readLines()[1])
        assertTrue(hook.readText().contains("-n \"\$package/.BootRestoreReceiver\""))

        // With boot restore turned off, the next root sync deletes the script and records the
        // status "removed".
        AutostartSettings(context).bootEnabled = false
        RootBootRestore.sync(context, rootGranted = true)
        awaitTrue("the removal") { status.getString("status", null) == "removed" }
        assertFalse(hook.exists())
    }

    @Test
    fun shortcutNotificationIsPostedLocallyThenThroughRoot() {
        val shortcut = ShortcutNotification(context)
        // Without root authorization sync posts the ordinary notification and returns true.
        assertTrue(shortcut.sync())
        assertNotNull(shadowOf(notifications).getNotification(ShortcutNotification.NOTIFICATION_ID))

        // Deleted first, so finding the file afterwards proves this run wrote it.
        val rootCopy = File(device, "notifications/0/${context.packageName}/scopeview_root_shortcut_1").apply { delete() }
        // root_authorized in the notification_shortcut preferences makes sync take the root path,
        // whose end is reported through the callback.
        context.getSharedPreferences("notification_shortcut", 0).edit().putBoolean("root_authorized", true).commit()
        val done = CountDownLatch(1)
        shortcut.sync { done.countDown() }
        assertTrue(done.await(30, TimeUnit.SECONDS))
        assertTrue(shortcut.rootActive)
        assertTrue(rootCopy.isFile)
        // Only the root copy stays.
        assertNull(shadowOf(notifications).getNotification(ShortcutNotification.NOTIFICATION_ID))
    }

    @Test
    fun recoveryServiceFollowsItsSetting() {
        val settings = AutostartSettings(context)
        settings.recoveryEnabled = true
        Autostart.sync(context)
        // nextStartedService returns the intent that Autostart.sync passed to startService.
        val started = shadowOf(context).nextStartedService
        assertEquals(BackgroundRecoveryService::class.java.name, started.component!!.className)
        // The service is created from that same intent and started; it must then report running
        // and show its foreground notification on CHANNEL_ID.
        val service = Robolectric.buildService(BackgroundRecoveryService::class.java, started).create().startCommand(0, 1)
        assertTrue(BackgroundRecoveryService.running)
        assertEquals(BackgroundRecoveryService.CHANNEL_ID, shadowOf(service.get()).lastForegroundNotification.channelId)

        settings.recoveryEnabled = false
        Autostart.sync(context)
        // With the setting off, sync stops the service by name.
        assertEquals(BackgroundRecoveryService::class.java.name, shadowOf(context).nextStoppedService.component!!.className)
        service.destroy()
        assertFalse(BackgroundRecoveryService.running)
        // Started again while off (e.g. restarted by the system), it stops itself.
        val restarted = Robolectric.buildService(BackgroundRecoveryService::class.java).create().startCommand(0, 1)
        assertTrue(shadowOf(restarted.get()).isStoppedBySelf)
    }
}
