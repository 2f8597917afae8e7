/*
 * Holds a repository owner and name, and derives the "owner/name" key and the latest-release API
 * URL from them; parsing is delegated to GitHubRepositoryParser.
 */
package io.github.rennetor.scopeview.domain

data class GitHubRepository(
    val owner: String,
    val name: String
) {
    val key: String get() = "$owner/$name"
    val releasesApiUrl: String
        get() = "https://api.github.com/repos/$owner/$name/releases/latest"

    companion object {
        fun parse(value: String): GitHubRepository? =
            GitHubRepositoryParser.parse(value)
    }
}
