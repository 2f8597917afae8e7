package io.github.rennetor.scopeview

import android.app.ActivityThread
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.UserHandle
import io.github.rennetor.scopeview.data.ShortcutNotification
import java.util.Base64
import kotlin.system.exitProcess

/**
 * Root entry point started by RootShortcutNotification through app_process. Arguments: action
 * (`post` or `cancel`), user id, then the app name, content text and channel heading as Base64
 * UTF-8. Prints `SCOPEVIEW_NOTIFICATION:posted|cancelled|blocked|failed:<why>`.
 *
 * The notification is posted as root under this app's package with its own tag, so it never
 * replaces the local one (no tag, id 1) that the caller cancels right after `posted`.
 */
internal object ShortcutNotificationMain {
    private const val PACKAGE = "io.github.rennetor.scopeview"
    private const val TAG = "scopeview_root_shortcut"

    @JvmStatic
    fun main(args: Array<String>) {
        val result = try {
            run(args)
        } catch (error: Throwable) {
            "failed:" + error.javaClass.simpleName
        }
        println("SCOPEVIEW_NOTIFICATION:$result")
        System.out.flush()
        exitProcess(if (result.startsWith("failed:")) 1 else 0)
    }

    private fun run(args: Array<String>): String {
        if (args.size != 5) return "failed:arguments"
        val action = args[0]
        val userId = args[1].toIntOrNull()?.takeIf { it >= 0 } ?: return "failed:user"
        val (appName, content, heading) = args.drop(2).map { String(Base64.getDecoder().decode(it), Charsets.UTF_8) }
        Looper.prepareMainLooper()
        // Root may act for the app's package; its context routes the calls to that user.
        // getSystemContext is declared to return ContextImpl, which is not public, so it is called
        // through reflection.
        val systemContext = ActivityThread::class.java.getMethod("getSystemContext")
            .invoke(ActivityThread.systemMain()) as Context
        val context = systemContext.createPackageContextAsUser(PACKAGE, 0, UserHandle.of(userId))
        val manager = context.getSystemService(NotificationManager::class.java) ?: return "failed:service"
        return when (action) {
            "cancel" -> {
                manager.cancel(TAG, ShortcutNotification.NOTIFICATION_ID)
                "cancelled"
            }
            "post" -> {
                // A user block on the app wins; nothing is posted around it.
                if (!manager.areNotificationsEnabled()) return "blocked"
                manager.createNotificationChannel(
                    NotificationChannel(ShortcutNotification.CHANNEL_ID, heading, NotificationManager.IMPORTANCE_LOW),
                )
                val launch = Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(PACKAGE, "$PACKAGE.MainActivity")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                val notification = Notification.Builder(context, ShortcutNotification.CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_menu_view)
                    .setContentTitle(appName)
                    .setContentText(content)
                    .setContentIntent(
                        PendingIntent.getActivity(
                            context,
                            0,
                            launch,
                            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                        ),
                    )
                    .setOngoing(true)
                    .setShowWhen(false)
                    .build()
                manager.notify(TAG, ShortcutNotification.NOTIFICATION_ID, notification)
                "posted"
            }
            else -> "failed:action"
        }
    }
}
