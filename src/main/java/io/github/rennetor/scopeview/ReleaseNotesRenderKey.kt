/*
 * Bundles tag, source repository, cached state and supplied text into one key compared by value.
 */
package io.github.rennetor.scopeview

import io.github.rennetor.scopeview.domain.GitHubRepository

data class ReleaseNotesRenderKey(
    val tag: String?,
    val source: GitHubRepository?,
    val cached: ReleaseNotesState?,
    val supplied: String?,
)
