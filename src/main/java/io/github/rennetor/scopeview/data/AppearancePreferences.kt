/*
 * Persists three appearance settings in a private SharedPreferences file. Each property reads the
 * file on every get and writes with apply on every set, so no value is cached in memory.
 */
package io.github.rennetor.scopeview.data

import android.content.Context
import android.content.SharedPreferences

import io.github.rennetor.scopeview.domain.ThemeMode

class AppearancePreferences(context: Context) {
    private val preferences: SharedPreferences = context.applicationContext
        .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /**
     * The enum is stored by its name. A missing or unknown stored name falls back to SYSTEM, so
     * renaming an entry resets stored choices to SYSTEM rather than failing.
     */
    var themeMode: ThemeMode
        get() = preferences.getString(THEME_MODE, null)
            ?.let { stored -> ThemeMode.entries.firstOrNull { it.name == stored } }
            ?: ThemeMode.SYSTEM
        set(value) = preferences.edit().putString(THEME_MODE, value.name).apply()

    var dynamicColors: Boolean
        get() = preferences.getBoolean(DYNAMIC_COLORS, true)
        set(value) = preferences.edit().putBoolean(DYNAMIC_COLORS, value).apply()

    var collapseModuleActions: Boolean
        get() = preferences.getBoolean(COLLAPSE_MODULE_ACTIONS, true)
        set(value) = preferences.edit().putBoolean(COLLAPSE_MODULE_ACTIONS, value).apply()

    private companion object {
        const val PREFERENCES = "appearance"
        const val THEME_MODE = "theme_mode"
        const val DYNAMIC_COLORS = "dynamic_colors"
        const val COLLAPSE_MODULE_ACTIONS = "collapse_module_actions"
    }
}
