/*
 * Holds autostart switches in the "autostart" preferences file: boot start defaults on and
 * recovery defaults off. The two switches are written synchronously with commit, while the failure
 * flag uses apply.
 */
package io.github.rennetor.scopeview.data

import android.content.Context
import android.content.SharedPreferences

class AutostartSettings(context: Context) {
    val preferences: SharedPreferences = context.getSharedPreferences("autostart", Context.MODE_PRIVATE)

    var bootEnabled: Boolean
        get() = preferences.getBoolean("boot_enabled", true)
        set(value) {
            preferences.edit().putBoolean("boot_enabled", value).commit()
        }

    var recoveryEnabled: Boolean
        get() = preferences.getBoolean("recovery_enabled", false)
        set(value) {
            preferences.edit().putBoolean("recovery_enabled", value).commit()
        }

    var recoveryStartFailed: Boolean
        get() = preferences.getBoolean("recovery_start_failed", false)
        /**
         * Only code in this module can change the failure flag; Autostart both sets and clears it.
         */
        internal set(value) {
            preferences.edit().putBoolean("recovery_start_failed", value).apply()
        }
}
