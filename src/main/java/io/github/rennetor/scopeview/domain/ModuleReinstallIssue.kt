/*
 * Lists the kinds of issue a module reinstall can report, from a missing or changed APK to
 * permission, busy and preflight states.
 */
package io.github.rennetor.scopeview.domain

enum class ModuleReinstallIssue {
    APK_MISSING,
    APK_CHANGED,
    CURRENT_VERSION_CHANGED,
    UNINSTALL_CANCELLED,
    UNINSTALL_FAILED,
    INSTALL_NOT_CONFIRMED,
    PERMISSION_REQUIRED,
    HANDOFF_FAILED,
    RECOVERY_FAILED,
    SELF_PACKAGE,
    BUSY,
    OTHER_USERS,
    SYSTEM_PACKAGE,
    PREFLIGHT_UNAVAILABLE,
}
