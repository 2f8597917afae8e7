package io.github.rennetor.scopeview

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import io.github.rennetor.scopeview.data.AutostartSettings

/**
 * A foreground service that keeps the app's process up while background recovery is on, so the
 * system restarts it (START_STICKY) after it is killed. Autostart.sync starts and stops it.
 */
class BackgroundRecoveryService : Service() {
    override fun onCreate() {
        super.onCreate()
        running = true
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startForegroundService requires startForeground even when the service stops right away.
        startForeground(NOTIFICATION_ID, notification())
        if (!AutostartSettings(this).recoveryEnabled) {
            AppLog.i("autostart_recovery_stopped", "reason=disabled")
            stopSelf()
            return START_NOT_STICKY
        }
        AppLog.i("autostart_recovery_started", "restarted=${intent == null}")
        return START_STICKY
    }

    override fun onDestroy() {
        running = false
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun notification(): Notification {
        val manager = checkNotNull(getSystemService(NotificationManager::class.java))
        // A minimal channel: the notification only has to exist, and the user may silence it.
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                getString(R.string.notification_recovery_channel),
                NotificationManager.IMPORTANCE_MIN
            ).apply {
                description = getString(R.string.notification_recovery_description)
                setShowBadge(false)
            }
        )
        val contentIntent = PendingIntent.getActivity(
            this,
            REQUEST_CODE,
            Intent(this, MainActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_scopeview)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.notification_recovery_content))
            .setContentIntent(contentIntent)
            .setOngoing(true)
            .setSilent(true)
            .setShowWhen(false)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .build()
    }

    companion object {
        const val CHANNEL_ID = "scopeview_background_recovery"
        // Apart from the shortcut (1) and the update reminder (2).
        private const val NOTIFICATION_ID = 3
        private const val REQUEST_CODE = 3

        /** True between onCreate and onDestroy; Autostart.sync skips a start while it is set. */
        @Volatile
        var running = false
            private set
    }
}
