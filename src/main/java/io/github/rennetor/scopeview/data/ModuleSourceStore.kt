package io.github.rennetor.scopeview.data

import android.content.Context
import androidx.core.content.edit
import io.github.rennetor.scopeview.domain.GitHubRepository
import org.json.JSONObject

/**
 * Custom GitHub release sources per module, stored as one JSON object of package name to
 * "owner/name" (preferences "module_sources", key "sources_v1", as ConfigBackupCodec backs them up).
 */
class ModuleSourceStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences("module_sources", Context.MODE_PRIVATE)

    /**
     * Entries that do not parse as a repository are skipped; an unreadable value gives no sources.
     */
    fun load(): Map<String, GitHubRepository> = runCatching {
        val json = JSONObject(preferences.getString("sources_v1", null) ?: "{}")
        buildMap {
            json.keys().forEach { packageName ->
                GitHubRepository.parse(json.optString(packageName))?.let { put(packageName, it) }
            }
        }
    }.getOrDefault(emptyMap())

    /**
     * A null repository removes the package's source.
     */
    fun save(packageName: String, repository: GitHubRepository?) {
        val sources = load().toMutableMap()
        if (repository == null) sources.remove(packageName) else sources[packageName] = repository
        val json = JSONObject()
        sources.forEach { (name, source) -> json.put(name, source.key) }
        preferences.edit { putString("sources_v1", json.toString()) }
    }
}
