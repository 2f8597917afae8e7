/*
 * Writes one snapshot of the app's autostart, power, notification, root and scheduled-job state to
 * a Writer: a header line, then a single JSON object on one line. Every value is read through
 * readOrNull or putReading, so a missing system service, absent setting or thrown exception
 * becomes the string "unknown" and does not stop the export. writeTo fills the object itself, then
 * hands the same JSONObject to putChannelImportance, putRootBootPreferences and putPendingJob, and
 * writes it only after all of them have run. The top-level helpers turn epoch milliseconds,
 * standby buckets and channel importances into readable text.
 */
package io.github.rennetor.scopeview

import android.Manifest
import android.app.ActivityManager
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.PowerManager
import android.os.SystemClock
import android.os.UserManager
import android.provider.Settings
import androidx.core.content.ContextCompat
import io.github.rennetor.scopeview.data.AutostartSettings
import io.github.rennetor.scopeview.data.BackgroundUpdateScheduler
import io.github.rennetor.scopeview.data.ShortcutNotification
import java.io.Writer
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONObject

internal object AutostartDiagnostics {
    /**
     * Preferences file read five times by putRootBootPreferences.
     */
    private const val ROOT_BOOT_PREFERENCES = "root_boot"
    private const val UNKNOWN = "unknown"

    /**
     * Returns the estimated boot wall time, or null when either clock read failed.
     */
    fun writeTo(context: Context, writer: Writer): Long? {
        val captureWallTimeMs = readOrNull { System.currentTimeMillis() }
        val elapsedMs = readOrNull { SystemClock.elapsedRealtime() }
        val uptimeMs = readOrNull { SystemClock.uptimeMillis() }
        // Elapsed realtime counts from boot, so subtracting it from the wall clock dates the boot,
        // e.g. 1,000,000 minus 400,000 gives 600,000; the estimate shifts if the wall clock was
        // changed after boot.
        val estimatedBootWallTimeMs = if (captureWallTimeMs != null && elapsedMs != null) {
            captureWallTimeMs - elapsedMs
        } else {
            null
        }

        writer.appendLine("Autostart and background state (explicit export; Root fields are last-known)")
        // A key can hold a number or the string "unknown", so readers of this JSON must accept
        // both types.
        val json = JSONObject()
            .put("type", "autostart_state")
            .put("captureWallTimeMs", captureWallTimeMs ?: UNKNOWN)
            .put("elapsedRealtimeMs", elapsedMs ?: UNKNOWN)
            .put("uptimeMs", uptimeMs ?: UNKNOWN)
            .put("estimatedBootWallTimeMs", estimatedBootWallTimeMs ?: UNKNOWN)
            .put(
                "estimatedBootWallTime",
                estimatedBootWallTimeMs?.let(::readableWallTime) ?: UNKNOWN
            )

        // Settings.Global.getInt without a default throws when the setting is absent, which
        // records "unknown".
        json.putReading("bootCount") {
            Settings.Global.getInt(context.contentResolver, "boot_count")
        }
        // Each key builds its own AutostartSettings inside its own guarded read, so a failure
        // affects only that key.
        json.putReading("bootEnabled") { AutostartSettings(context).bootEnabled }
        json.putReading("recoveryEnabled") { AutostartSettings(context).recoveryEnabled }
        json.putReading("recoveryStartFailed") { AutostartSettings(context).recoveryStartFailed }
        json.putReading("recoveryServiceRunning") { BackgroundRecoveryService.running }
        json.putReading("userUnlocked") {
            // checkNotNull turns a missing system service into an exception, which is recorded as
            // "unknown".
            checkNotNull(context.getSystemService(UserManager::class.java)).isUserUnlocked
        }
        json.putReading("ignoringBatteryOptimizations") {
            checkNotNull(context.getSystemService(PowerManager::class.java))
                .isIgnoringBatteryOptimizations(context.packageName)
        }
        json.putReading("backgroundRestricted") {
            checkNotNull(context.getSystemService(ActivityManager::class.java)).isBackgroundRestricted
        }
        // Read once into a local because the same value feeds both the number and name keys.
        val appStandbyBucket = readOrNull {
            checkNotNull(context.getSystemService(UsageStatsManager::class.java)).appStandbyBucket
        }
        json.put("appStandbyBucket", appStandbyBucket ?: UNKNOWN)
        json.put(
            "appStandbyBucketName",
            appStandbyBucket?.let(::standbyBucketName) ?: UNKNOWN
        )
        // Masking the flags with FLAG_STOPPED gives true only when that bit is set.
        json.putReading("applicationStopped") {
            context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.ApplicationInfoFlags.of(0)
            ).flags and ApplicationInfo.FLAG_STOPPED != 0
        }
        json.put("applicationStoppedSemantics", "current_after_launch_not_prelaunch_stop_state")
        json.put("oemAutostartPermission", "unknown_no_public_api")
        json.putReading("notificationPermissionGranted") {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        }
        json.putReading("notificationsEnabled") {
            checkNotNull(context.getSystemService(NotificationManager::class.java)).areNotificationsEnabled()
        }
        json.putReading("shortcutNotificationEnabled") {
            ShortcutNotification(context).enabled
        }
        putChannelImportance(
            json,
            "shortcutChannel",
            context,
            ShortcutNotification.CHANNEL_ID
        )
        putChannelImportance(
            json,
            "recoveryChannel",
            context,
            BackgroundRecoveryService.CHANNEL_ID
        )
        // Same reading as shortcutNotificationEnabled, repeated under the root_ key name.
        json.putReading("root_notification_enabled") {
            ShortcutNotification(context).enabled
        }
        // A missing root_authorized key reads as false here, not "unknown"; only an exception
        // gives "unknown".
        json.putReading("root_authorized") {
            context.getSharedPreferences("notification_shortcut", Context.MODE_PRIVATE)
                .getBoolean("root_authorized", false)
        }
        json.putReading("root_active") { ShortcutNotification(context).rootActive }
        json.put("root_active_semantics", "last_result_only_not_realtime_root_validation")
        json.putReading("root_blocked") { ShortcutNotification(context).rootBlocked }
        // An unset root_last_result falls back to "unknown" through the getString default.
        json.putReading("rootNotificationLastResult") {
            context.getSharedPreferences("notification_shortcut", Context.MODE_PRIVATE)
                .getString("root_last_result", UNKNOWN)
        }
        // The root boot and pending-job keys go in last, and the object is written as one line
        // only after them.
        putRootBootPreferences(context, json)
        putPendingJob(context, json)
        writer.appendLine(json.toString())
        return estimatedBootWallTimeMs
    }

    /**
     * Adds two keys named from the prefix, e.g. "shortcutChannel" gives shortcutChannelImportance
     * and shortcutChannelImportanceName.
     */
    private fun putChannelImportance(
        json: JSONObject,
        prefix: String,
        context: Context,
        channelId: String
    ) {
        // A channel that was never created comes back null, which leaves both keys "unknown".
        val channel = readOrNull {
            checkNotNull(context.getSystemService(NotificationManager::class.java)).getNotificationChannel(channelId)
        }
        val importance = channel?.let { readOrNull { it.importance } }
        json.put("${prefix}Importance", importance ?: UNKNOWN)
        json.put(
            "${prefix}ImportanceName",
            importance?.let(::notificationImportanceName) ?: UNKNOWN
        )
    }

    /**
     * Each key is read only when contains finds it, so an absent key gives "unknown" instead of
     * getLong's 0 default; string values go through LogFormatting.sanitize with a limit of 120 or
     * 320.
     */
    private fun putRootBootPreferences(context: Context, json: JSONObject) {
        json.putReading("rootBootStatus") {
            context.getSharedPreferences(ROOT_BOOT_PREFERENCES, Context.MODE_PRIVATE)
                .takeIf { it.contains("status") }
                ?.let { LogFormatting.sanitize(it.getString("status", UNKNOWN) ?: UNKNOWN, 120) }
                ?: UNKNOWN
        }
        json.putReading("rootBootLastAttemptWallTimeMs") {
            context.getSharedPreferences(ROOT_BOOT_PREFERENCES, Context.MODE_PRIVATE)
                .takeIf { it.contains("last_attempt") }
                ?.getLong("last_attempt", 0L)
                ?: UNKNOWN
        }
        json.putReading("rootBootLastResult") {
            context.getSharedPreferences(ROOT_BOOT_PREFERENCES, Context.MODE_PRIVATE)
                .takeIf { it.contains("last_result") }
                ?.let { LogFormatting.sanitize(it.getString("last_result", UNKNOWN) ?: UNKNOWN, 320) }
                ?: UNKNOWN
        }
        json.putReading("rootBootLastRestoreWallTimeMs") {
            context.getSharedPreferences(ROOT_BOOT_PREFERENCES, Context.MODE_PRIVATE)
                .takeIf { it.contains("last_boot_restore_at") }
                ?.getLong("last_boot_restore_at", 0L)
                ?: UNKNOWN
        }
        json.putReading("rootBootLastRestoreSource") {
            context.getSharedPreferences(ROOT_BOOT_PREFERENCES, Context.MODE_PRIVATE)
                .takeIf { it.contains("last_boot_restore_source") }
                ?.let {
                    LogFormatting.sanitize(it.getString("last_boot_restore_source", UNKNOWN) ?: UNKNOWN, 120)
                }
                ?: UNKNOWN
        }
    }

    /**
     * Keeps three outcomes apart: all four keys "unknown" when the lookup throws, pendingJobExists
     * false with "none" when no job is scheduled, and the job's own values otherwise.
     */
    private fun putPendingJob(context: Context, json: JSONObject) {
        val pendingJob = try {
            checkNotNull(context.getSystemService(JobScheduler::class.java)).getPendingJob(BackgroundUpdateScheduler.JOB_ID)
        } catch (error: Exception) {
            json.put("pendingJobExists", UNKNOWN)
            json.put("pendingJobPeriodic", UNKNOWN)
            json.put("pendingJobPersisted", UNKNOWN)
            json.put("pendingJobIntervalMillis", UNKNOWN)
            // Returns early so the keys written in the catch block are not overwritten below.
            return
        }
        json.put("pendingJobExists", pendingJob != null)
        if (pendingJob == null) {
            json.put("pendingJobPeriodic", "none")
            json.put("pendingJobPersisted", "none")
            json.put("pendingJobIntervalMillis", "none")
        } else {
            json.putReading("pendingJobPeriodic") { pendingJob.isPeriodic }
            json.putReading("pendingJobPersisted") { pendingJob.isPersisted }
            json.putReading("pendingJobIntervalMillis") { pendingJob.intervalMillis }
        }
    }

    /**
     * Catches Exception only; an Error still propagates out of writeTo.
     */
    private inline fun <T> readOrNull(read: () -> T): T? = try {
        read()
    } catch (error: Exception) {
        null
    }

    // Any failing or null reading is recorded as "unknown".
    private inline fun JSONObject.putReading(name: String, read: () -> Any?) {
        put(name, readOrNull(read) ?: UNKNOWN)
    }
}

/**
 * Local time with its offset, e.g. "2026-03-01 08:15:30.250 +01:00", so a reader can match it
 * against the device clock without converting.
 */
internal fun readableWallTime(wallTimeMs: Long): String =
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS xxx", Locale.ROOT)
        .format(Instant.ofEpochMilli(wallTimeMs).atZone(ZoneId.systemDefault()))

/**
 * Names follow the UsageStatsManager.STANDBY_BUCKET_* constants; other values keep their number.
 */
internal fun standbyBucketName(bucket: Int): String = when (bucket) {
    // Branches are matched by value; an unlisted value such as 99 becomes "bucket_99".
    UsageStatsManager.STANDBY_BUCKET_ACTIVE -> "active"
    UsageStatsManager.STANDBY_BUCKET_WORKING_SET -> "working_set"
    UsageStatsManager.STANDBY_BUCKET_FREQUENT -> "frequent"
    UsageStatsManager.STANDBY_BUCKET_RARE -> "rare"
    UsageStatsManager.STANDBY_BUCKET_RESTRICTED -> "restricted"
    else -> "bucket_$bucket"
}

/**
 * Names follow the NotificationManager.IMPORTANCE_* constants; other values keep their number.
 */
internal fun notificationImportanceName(importance: Int): String = when (importance) {
    NotificationManager.IMPORTANCE_UNSPECIFIED -> "unspecified"
    NotificationManager.IMPORTANCE_NONE -> "none"
    NotificationManager.IMPORTANCE_MIN -> "min"
    NotificationManager.IMPORTANCE_LOW -> "low"
    NotificationManager.IMPORTANCE_DEFAULT -> "default"
    NotificationManager.IMPORTANCE_HIGH -> "high"
    NotificationManager.IMPORTANCE_MAX -> "max"
    else -> "importance_$importance"
}
