package io.github.rennetor.scopeview.domain

object GitHubRepositoryParser {
    private val component = Regex("[A-Za-z0-9_.-]{1,100}")

    fun parse(input: String): GitHubRepository? {
        val text = input.trim().removeSuffix("/")
        val path = if (text.startsWith("https://github.com/", ignoreCase = true)) {
            text.substring("https://github.com/".length)
        } else if (text.startsWith("http://", ignoreCase = true) ||
            text.startsWith("https://", ignoreCase = true)
        ) {
            return null
        } else {
            text
        }
        // The query and fragment are cut off before splitting, so "a/b?tab=x" gives ["a", "b"],
        // while "a/b/tree/main" gives four parts and fails the size check.
        val parts = path.substringBefore('?').substringBefore('#').split('/')
        if (parts.size != 2) return null
        if (parts.any { !component.matches(it) }) return null
        val (owner, rawName) = parts
        if (owner == "." || owner == ".." || rawName == "." || rawName == "..") return null
        // "app.git" becomes "app"; a bare ".git" leaves an empty name and "..git" leaves ".", both
        // rejected.
        val name = rawName.removeSuffix(".git")
        if (name.isBlank() || name == "." || name == ".." || !component.matches(name)) return null
        return GitHubRepository(owner = owner, name = name)
    }
}
