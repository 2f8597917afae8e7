/*
 * An uninstall outcome: one shared Success object, or a Failure that pairs a Reason value with
 * optional output text, which stays null unless a caller supplies it.
 */
package io.github.rennetor.scopeview.data

sealed interface RootModuleUninstallResult {
    data object Success : RootModuleUninstallResult

    data class Failure(
        val reason: Reason,
        val output: String? = null,
    ) : RootModuleUninstallResult

    enum class Reason {
        INVALID_TARGET,
        VERSION_CHANGED,
        ROOT_UNAVAILABLE,
        ROOT_DENIED,
        TIMEOUT,
        PM_FAILED,
        NOT_CONFIRMED,
    }
}
