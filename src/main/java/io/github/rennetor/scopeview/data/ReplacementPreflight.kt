package io.github.rennetor.scopeview.data

/**
 * What RootReplacementPreflight found before a reinstall uninstalls a module. issue() maps each
 * value to the ModuleReinstallIssue that stops the uninstall; READY stops nothing.
 */
enum class ReplacementPreflight {
    READY,
    OTHER_USERS,
    SYSTEM_PACKAGE,
    UNAVAILABLE,
}
