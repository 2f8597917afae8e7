/*
 * Names a discovery author; avatarUrl is null unless login is set and matches githubLogin.
 */
package io.github.rennetor.scopeview.domain

data class DiscoveryAuthor(
    val login: String?,
    val displayName: String,
) {
    val avatarUrl: String?
        get() = login
            ?.takeIf { it.matches(githubLogin) }
            ?.let { "https://github.com/$it.png?size=96" }

    private companion object {
        /**
         * Accepts 1 to 39 letters, digits or hyphens, never starting or ending with a hyphen.
         */
        val githubLogin = Regex("[A-Za-z0-9](?:[A-Za-z0-9-]{0,37}[A-Za-z0-9])?")
    }
}
