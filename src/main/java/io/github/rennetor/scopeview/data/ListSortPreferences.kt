/*
 * Saves and restores the sort field and direction for three lists (apps, modules, scoped modules)
 * in one private SharedPreferences file. Each list uses its own key pair. A save method writes the
 * enum names to that pair, and the matching reader parses them back with readEnum, using fixed
 * defaults otherwise.
 */
package io.github.rennetor.scopeview.data

import android.content.Context
import android.content.SharedPreferences
import io.github.rennetor.scopeview.AppLog
import io.github.rennetor.scopeview.domain.AppListSort
import io.github.rennetor.scopeview.domain.AppListSortField
import io.github.rennetor.scopeview.domain.ModuleListSort
import io.github.rennetor.scopeview.domain.ModuleListSortField
import io.github.rennetor.scopeview.domain.ScopedModuleListSort
import io.github.rennetor.scopeview.domain.ScopedModuleSortField
import io.github.rennetor.scopeview.domain.SortDirection

class ListSortPreferences(context: Context) {
    /**
     * Uses the application context so this object keeps no reference to a short-lived context
     * passed in, such as an Activity.
     */
    private val preferences: SharedPreferences = context.applicationContext
        .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    fun apps(): AppListSort = AppListSort(
        field = readEnum(APP_FIELD, AppListSortField.NAME),
        direction = readEnum(APP_DIRECTION, SortDirection.ASCENDING)
    )

    fun modules(): ModuleListSort = ModuleListSort(
        field = readEnum(MODULE_FIELD, ModuleListSortField.UPDATE_PRIORITY),
        direction = readEnum(MODULE_DIRECTION, SortDirection.ASCENDING)
    )

    fun scopedModules(): ScopedModuleListSort = ScopedModuleListSort(
        field = readEnum(DETAIL_FIELD, ScopedModuleSortField.ENABLED_PRIORITY),
        direction = readEnum(DETAIL_DIRECTION, SortDirection.ASCENDING)
    )

    fun saveApps(sort: AppListSort) {
        AppLog.withOperation("list_sort_save") {
            // apply() updates the in-memory map at once, so a following read sees the new sort,
            // but the disk write happens later and its failure is not reported.
            preferences.edit()
                .putString(APP_FIELD, sort.field.name)
                .putString(APP_DIRECTION, sort.direction.name)
                .apply()
            // The log entry is written once the edit is queued, which may be before it reaches
            // disk.
            AppLog.i(
                "list_sort_saved",
                "list=apps field=${sort.field.name} direction=${sort.direction.name}"
            )
        }
    }

    fun saveModules(sort: ModuleListSort) {
        AppLog.withOperation("list_sort_save") {
            preferences.edit()
                .putString(MODULE_FIELD, sort.field.name)
                .putString(MODULE_DIRECTION, sort.direction.name)
                .apply()
            AppLog.i(
                "list_sort_saved",
                "list=modules field=${sort.field.name} direction=${sort.direction.name}"
            )
        }
    }

    fun saveScopedModules(sort: ScopedModuleListSort) {
        AppLog.withOperation("list_sort_save") {
            preferences.edit()
                .putString(DETAIL_FIELD, sort.field.name)
                .putString(DETAIL_DIRECTION, sort.direction.name)
                .apply()
            AppLog.i(
                "list_sort_saved",
                "list=app_modules field=${sort.field.name} direction=${sort.direction.name}"
            )
        }
    }

    // Falls back to the default when nothing is stored or the stored name is unknown.
    private inline fun <reified E : Enum<E>> readEnum(
        key: String,
        default: E
    ): E {
        val stored = preferences.getString(key, null) ?: return default
        // Matching is exact and case-sensitive: a stored "NAME" gives AppListSortField.NAME, while
        // "name" or a renamed constant gives the default.
        return enumValues<E>().firstOrNull { it.name == stored } ?: default
    }

    private companion object {
        /**
         * These file and key names are what earlier saves were written under, so changing any of
         * them makes previously saved sorts read back as defaults.
         */
        const val PREFERENCES = "list_sort_settings"
        const val APP_FIELD = "app_field"
        const val APP_DIRECTION = "app_direction"
        const val MODULE_FIELD = "module_field"
        const val MODULE_DIRECTION = "module_direction"
        const val DETAIL_FIELD = "detail_field"
        const val DETAIL_DIRECTION = "detail_direction"
    }
}
