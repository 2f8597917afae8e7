package io.github.rennetor.scopeview.data

private const val UNINSTALL_BEGIN_MARKER = "SCOPEVIEW_UNINSTALL_BEGIN"
private val PACKAGE_NAME = Regex("[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)+")

/**
 * Returns null unless the name matches PACKAGE_NAME, both user IDs are non-negative and equal, and
 * the package is not this app.
 */
fun buildCurrentUserUninstallCommand(
    packageName: String,
    requestedUserId: Int,
    currentUserId: Int,
    ownPackageName: String,
): String? = if (PACKAGE_NAME.matches(packageName) &&
    requestedUserId >= 0 &&
    currentUserId >= 0 &&
    requestedUserId == currentUserId &&
    packageName != ownPackageName
) {
    "printf '%s\\n' '$UNINSTALL_BEGIN_MARKER'; pm uninstall --user $currentUserId '$packageName'"
} else {
    null
}
