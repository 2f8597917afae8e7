@file:JvmName("RootReplacementPreflightKt")

package io.github.rennetor.scopeview.data

import io.github.rennetor.scopeview.domain.ModuleReinstallIssue

/**
 * UNAVAILABLE maps to no issue only when the caller allows unverified system uninstall.
 */
fun ReplacementPreflight.issue(
    allowUnverifiedSystemUninstall: Boolean = false,
): ModuleReinstallIssue? = when (this) {
    ReplacementPreflight.READY -> null
    ReplacementPreflight.OTHER_USERS -> ModuleReinstallIssue.OTHER_USERS
    ReplacementPreflight.SYSTEM_PACKAGE -> ModuleReinstallIssue.SYSTEM_PACKAGE
    ReplacementPreflight.UNAVAILABLE -> if (allowUnverifiedSystemUninstall) {
        null
    } else {
        ModuleReinstallIssue.PREFLIGHT_UNAVAILABLE
    }
}

fun parseReplacementPackageState(
    output: String,
    packageName: String,
    currentUser: Int,
): ReplacementPreflight {
    val users = linkedMapOf<Int, Boolean>()
    var packageIndent: Int? = null
    output.lineSequence().forEach { rawLine ->
        val line = rawLine.trim()
        // Blank lines give -1 and are skipped.
        val indent = rawLine.indexOfFirst { !it.isWhitespace() }
        if (indent < 0) return@forEach
        // The trailing " (" keeps a package whose name merely extends this one from matching.
        if (line.startsWith("Package [$packageName] (")) {
            packageIndent = indent
            return@forEach
        }
        // Only lines nested deeper than the matching package header belong to it.
        val selectedPackageIndent = packageIndent ?: return@forEach
        // A line at the header's indent or shallower ends the block; a later matching header
        // reopens it.
        if (indent <= selectedPackageIndent) {
            packageIndent = null
            return@forEach
        }
        if (line.startsWith("flags=[") || line.startsWith("pkgFlags=[")) {
            if (Regex("\\b(?:SYSTEM|UPDATED_SYSTEM_APP)\\b").containsMatchIn(line)) {
                return ReplacementPreflight.SYSTEM_PACKAGE
            }
            return@forEach
        }
        if (!line.startsWith("User ")) return@forEach
        // A User line without installed=true|false makes the whole result UNAVAILABLE.
        val match = Regex("User (\\d+):.*\\binstalled=(true|false)\\b").find(line)
            ?: return ReplacementPreflight.UNAVAILABLE
        val userId = match.groupValues[1].toIntOrNull() ?: return ReplacementPreflight.UNAVAILABLE
        // A repeated user ID keeps its last value.
        users[userId] = match.groupValues[2] == "true"
    }
    // Another user's install wins even when the current user has none.
    if (users.any { (userId, installed) -> userId != currentUser && installed }) {
        return ReplacementPreflight.OTHER_USERS
    }
    // A missing current user or empty output gives UNAVAILABLE.
    return if (users[currentUser] == true) {
        ReplacementPreflight.READY
    } else {
        ReplacementPreflight.UNAVAILABLE
    }
}
