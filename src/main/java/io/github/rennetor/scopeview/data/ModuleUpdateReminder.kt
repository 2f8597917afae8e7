package io.github.rennetor.scopeview.data

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import io.github.rennetor.scopeview.AppLog
import io.github.rennetor.scopeview.MainActivity
import io.github.rennetor.scopeview.R

/**
 * The "N module updates" notification. Ignored updates are not counted; a partial check never
 * removes a reminder, since the missing part may still hold the updates it announced.
 */
class ModuleUpdateReminder(context: Context) {
    private val context = context.applicationContext
    private val manager = checkNotNull(this.context.getSystemService(NotificationManager::class.java))

    fun show(result: BackgroundUpdateResult) {
        // BackgroundUpdateScheduler removes the reminder whenever checks are off; none comes back.
        if (!BackgroundUpdateStore(context).enabled || result.shouldCancelReminder) {
            cancel()
            return
        }
        val ignored = IgnoredUpdatesStore(context).load()
        val pending = result.pendingModules.filter { it.packageName !in ignored }
        if (pending.isEmpty()) {
            if (!result.incomplete) cancel()
            return
        }
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.notification_updates_channel),
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply { description = context.getString(R.string.notification_updates_description) }
        )
        val contentIntent = PendingIntent.getActivity(
            context,
            REQUEST_CODE,
            Intent(context, MainActivity::class.java)
                .putExtra(EXTRA_OPENED_FROM_UPDATE_NOTIFICATION, true)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_scopeview)
            .setContentTitle(
                context.resources.getQuantityString(R.plurals.notification_updates_title, pending.size, pending.size)
            )
            .setContentText(pending.joinToString(", ") { it.label })
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            // Another run with the same updates updates the notification without alerting again.
            .setOnlyAlertOnce(true)
            .setNumber(pending.size)
            .build()
        try {
            manager.notify(NOTIFICATION_ID, notification)
            AppLog.i("update_reminder_posted", "count=${pending.size} incomplete=${result.incomplete}")
        } catch (_: SecurityException) {
            AppLog.w("update_reminder_refused", "count=${pending.size}")
        }
    }

    fun cancel() {
        manager.cancel(NOTIFICATION_ID)
    }

    companion object {
        const val CHANNEL_ID = "scopeview_module_updates"
        /** MainActivity passes it on as refreshScopesOnLaunch(openedFromUpdateNotification = true). */
        const val EXTRA_OPENED_FROM_UPDATE_NOTIFICATION = "io.github.rennetor.scopeview.extra.OPENED_FROM_UPDATE_NOTIFICATION"
        // The shortcut notification uses id 1 and request code 0.
        private const val NOTIFICATION_ID = 2
        private const val REQUEST_CODE = 2
    }
}
