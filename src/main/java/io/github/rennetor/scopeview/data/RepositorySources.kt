/*
 * Maps a repository address onto one of three known base URLs, or null if it matches none.
 */
package io.github.rennetor.scopeview.data

object RepositorySources {
  const val PRIMARY = "https://modules.lsposed.org/"
  const val BACKUP = "https://backup.modules.lsposed.org/"
  const val EDGEONE = "https://modules-edgeone.lsposed.org/"

  fun normalize(value: String?): String? =
    when (value?.trim()?.trimEnd('/')) {
      BACKUP.trimEnd('/') -> BACKUP
      EDGEONE.trimEnd('/') -> EDGEONE
      PRIMARY.trimEnd('/') -> PRIMARY
      else -> null
    }
}
