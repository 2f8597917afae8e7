/*
 * Keeps a set of package names in private SharedPreferences and returns a copy on every read or
 * change. Each read and each read-modify-write runs under one lock held in the companion object,
 * so all instances share it.
 */
package io.github.rennetor.scopeview.data

import android.content.Context
import android.content.SharedPreferences

class IgnoredUpdatesStore internal constructor(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE,
    )

    fun load(): Set<String> = synchronized(lock) {
        preferences.getStringSet(IGNORED_PACKAGES_KEY, emptySet()).orEmpty().toSet()
    }

    /**
     * Rejects blank names, then reads the current set, applies the change to a copy and saves it
     * with apply(). The same set is returned, so callers see the result before the disk write
     * ends. Adding a name already present, or removing one that is absent, saves an unchanged set.
     */
    fun setIgnored(packageName: String, ignored: Boolean): Set<String> {
        require(packageName.isNotBlank()) { "packageName must not be blank" }
        return synchronized(lock) {
            val next = preferences.getStringSet(IGNORED_PACKAGES_KEY, emptySet())
                .orEmpty()
                .toMutableSet()
            if (ignored) next.add(packageName) else next.remove(packageName)
            val immutable = next.toSet()
            preferences.edit().putStringSet(IGNORED_PACKAGES_KEY, immutable).apply()
            immutable
        }
    }

    private companion object {
        const val PREFERENCES_NAME = "ignored_module_updates"
        const val IGNORED_PACKAGES_KEY = "packages"
        val lock = Any()
    }
}
