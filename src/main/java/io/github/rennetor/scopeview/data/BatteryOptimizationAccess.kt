/*
 * Tracks whether the app is exempt from battery optimizations and whether the user has already
 * been asked once automatically, and builds the intents for the system request dialog and the
 * settings list.
 */
package io.github.rennetor.scopeview.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings

class BatteryOptimizationAccess(
    context: Context,
    private val exemptionCheck: (() -> Boolean)? = null
) {
    private val appContext = context.applicationContext
    private val powerManager = checkNotNull(appContext.getSystemService(PowerManager::class.java))
    private val preferences = appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun isExempt(): Boolean = exemptionCheck?.invoke()
        ?: powerManager.isIgnoringBatteryOptimizations(appContext.packageName)

    /**
     * True only until markAutoRequested runs, and never while the app is already exempt.
     */
    fun shouldRequestAutomatically(): Boolean =
        !preferences.getBoolean(AUTO_REQUESTED_KEY, false) && !isExempt()

    /**
     * Writes the flag only on the first call; later calls just read it.
     */
    fun markAutoRequested() {
        if (!preferences.getBoolean(AUTO_REQUESTED_KEY, false)) {
            preferences.edit().putBoolean(AUTO_REQUESTED_KEY, true).apply()
        }
    }

    fun requestIntent(): Intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
        .setData(Uri.parse("package:${appContext.packageName}"))

    fun settingsIntent(): Intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)

    private companion object {
        const val PREFERENCES_NAME = "battery_optimization"
        const val AUTO_REQUESTED_KEY = "auto_requested"
    }
}
