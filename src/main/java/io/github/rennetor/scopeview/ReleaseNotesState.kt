/*
 * Holds the outcome of a release-notes fetch for one tag and optional custom repository; matches
 * tells whether it still belongs to a given module update.
 */
package io.github.rennetor.scopeview

import io.github.rennetor.scopeview.domain.GitHubRepository
import io.github.rennetor.scopeview.domain.ModuleUpdate

data class ReleaseNotesState(
    val tag: String?,
    val status: ReleaseNotesStatus,
    val text: String? = null,
    val customRepository: GitHubRepository? = null,
) {
    fun matches(update: ModuleUpdate): Boolean {
        return tag == update.releaseTag && customRepository == update.customRepository
    }
}
