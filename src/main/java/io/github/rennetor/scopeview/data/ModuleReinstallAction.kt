package io.github.rennetor.scopeview.data

import io.github.rennetor.scopeview.domain.ModuleReinstallRequest

/**
 * A handoff to the system the UI must start: the uninstaller when uninstall is true (apk is then
 * null), otherwise the system installer for apk.
 */
data class ModuleReinstallAction(
    val request: ModuleReinstallRequest,
    val apk: VerifiedApk?,
    val uninstall: Boolean,
)
