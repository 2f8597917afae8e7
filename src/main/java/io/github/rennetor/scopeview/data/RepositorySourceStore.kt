package io.github.rennetor.scopeview.data

import android.content.Context

import androidx.core.content.edit

/**
 * The repository base URL last confirmed by a root read of the manager's settings. Until one
 * succeeds it is the backup mirror, the same default RootModuleCatalogResult and
 * ManagerCatalogCache use.
 */
class RepositorySourceStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences("repository_source", Context.MODE_PRIVATE)

    var baseUrl: String
        get() = RepositorySources.normalize(preferences.getString(KEY_BASE_URL, null)) ?: RepositorySources.BACKUP
        set(value) {
            // Only one of the three known sources is stored; any other value is ignored.
            val normalized = RepositorySources.normalize(value) ?: return
            preferences.edit { putString(KEY_BASE_URL, normalized) }
        }

    private companion object {
        const val KEY_BASE_URL = "base_url"
    }
}
