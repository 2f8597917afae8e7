/*
 * Brings the recovery service in line with the stored setting. When recovery is off, it stops the
 * service and clears the failure flag. Otherwise it starts the service as a foreground service
 * unless it already reports running, and marks the failure flag if the start throws.
 */
package io.github.rennetor.scopeview.data

import android.content.Context
import android.content.Intent

import io.github.rennetor.scopeview.AppLog
import io.github.rennetor.scopeview.BackgroundRecoveryService

object Autostart {
    fun sync(context: Context) {
        val settings = AutostartSettings(context)
        val intent = Intent(context, BackgroundRecoveryService::class.java)
        if (!settings.recoveryEnabled) {
            context.stopService(intent)
            settings.recoveryStartFailed = false
            return
        }
        if (BackgroundRecoveryService.running) return
        try {
            context.startForegroundService(intent)
        } catch (error: RuntimeException) {
            settings.recoveryStartFailed = true
            AppLog.e(
                "autostart_recovery_start_failed",
                "reason=${error.javaClass.simpleName}",
                error
            )
        }
    }
}
