/*
 * Keeps an ongoing, silent shortcut notification that opens MainActivity, in step with a user
 * toggle and with whether a root-side notification is active or blocked. The flags live in a
 * private SharedPreferences file. This class writes enabled and the permission-request flag, and
 * only reads the two root flags. sync is the entry point. It trusts the root side, cancels the
 * local notification, or posts it through syncLocal, then schedules RootShortcutNotification.
 * canPost and canPostLocally report whether a post could appear, without posting anything.
 */
package io.github.rennetor.scopeview.data

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import io.github.rennetor.scopeview.MainActivity
import io.github.rennetor.scopeview.R
import io.github.rennetor.scopeview.WorkPerformance
import io.github.rennetor.scopeview.WorkStage

class ShortcutNotification(context: Context) {

    /**
     * Keeps the application context, so this instance does not hold on to the caller's Activity.
     */
    private val context = context.applicationContext
    private val preferences = this.context.getSharedPreferences("notification_shortcut", Context.MODE_PRIVATE)
    private val manager = checkNotNull(this.context.getSystemService(NotificationManager::class.java))

    var enabled: Boolean
        get() = preferences.getBoolean("enabled", true)
        set(value) {
            // commit writes to disk before returning, while markPermissionRequested uses apply,
            // which writes in the background.
            preferences.edit().putBoolean("enabled", value).commit()
        }

    val rootActive: Boolean
        get() = preferences.getBoolean("root_active", false)

    val rootBlocked: Boolean
        get() = preferences.getBoolean("root_blocked", false)

    val permissionRequested: Boolean
        get() = preferences.getBoolean("permission_requested", false)

    fun markPermissionRequested() {
        preferences.edit().putBoolean("permission_requested", true).apply()
    }

    fun hasPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
    }

    fun canPost(): Boolean {
        return canPostLocally() && !rootBlocked
    }

    internal fun canPostLocally(): Boolean {
        // A channel not yet created has null importance, and null != IMPORTANCE_NONE is true. So
        // until syncLocal creates the channel, only the permission and the app-wide switch decide.
        return hasPermission() &&
            manager.areNotificationsEnabled() &&
            manager.getNotificationChannel(CHANNEL_ID)?.importance !=
            NotificationManager.IMPORTANCE_NONE
    }

    fun sync(onRootComplete: (() -> Unit)? = null): Boolean {
        return WorkPerformance.measure(WorkStage.SHORTCUT_SYNC) {
            // An active root-side notification counts as already shown.
            val shown = if (enabled && rootActive && canPost()) {
                // canPost already requires rootBlocked to be false, so this branch runs only when
                // root is active and not blocked. Nothing is posted or cancelled locally here.
                true
            } else if (rootBlocked) {
                cancelLocal()
                false
            } else {
                syncLocal()
            }
            // Runs on all three branches, before the result is returned, and passes onRootComplete
            // through unchanged.
            RootShortcutNotification.schedule(context, onComplete = onRootComplete)
            shown
        }
    }

    internal fun cancelLocal() {
        manager.cancel(NOTIFICATION_ID)
    }

    internal fun syncLocal(): Boolean {
        if (!enabled) {
            manager.cancel(NOTIFICATION_ID)
            return false
        }

        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.notification_shortcut_heading),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = context.getString(R.string.notification_shortcut_description)
            setShowBadge(false)
        }
        // The platform accepts creating a channel whose ID already exists and updates its name and
        // description. That lets this run on every call.
        manager.createNotificationChannel(channel)

        // This check runs after the channel exists, so a channel the user set to IMPORTANCE_NONE
        // blocks posting here. Any posted notification is then cancelled.
        if (
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED ||
            !manager.areNotificationsEnabled() ||
            manager.getNotificationChannel(CHANNEL_ID)?.importance ==
            NotificationManager.IMPORTANCE_NONE
        ) {
            manager.cancel(NOTIFICATION_ID)
            return false
        }

        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
        // FLAG_UPDATE_CURRENT replaces the stored intent for request code 0.
        val contentIntent = PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java).apply {
                action = Intent.ACTION_MAIN
                addCategory(Intent.CATEGORY_LAUNCHER)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_scopeview)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(context.getString(R.string.notification_shortcut_content))
            .setContentIntent(contentIntent)
            .setOngoing(true)
            .setAutoCancel(false)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setShowWhen(false)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()

        // A SecurityException from notify is reported as not shown instead of propagating.
        return try {
            manager.notify(NOTIFICATION_ID, notification)
            true
        } catch (_: SecurityException) {
            false
        }
    }

    companion object {
        const val CHANNEL_ID = "scopeview_shortcut"
        const val NOTIFICATION_ID = 1
    }
}
