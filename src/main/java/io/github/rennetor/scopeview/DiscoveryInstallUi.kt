/*
 * Immutable install state: busy flag, message text and system-installer availability.
 */
package io.github.rennetor.scopeview

data class DiscoveryInstallUi(
    val busy: Boolean = false,
    val message: String = "",
    val canUseSystemInstaller: Boolean = false
)
