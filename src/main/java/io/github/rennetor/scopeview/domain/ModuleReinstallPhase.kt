/*
 * Lists reinstall phases, of which checkpoints persist only the five between CHECKING and
 * COMPLETE.
 */
package io.github.rennetor.scopeview.domain

enum class ModuleReinstallPhase {
    CHECKING,
    WAITING_UNINSTALL,
    ROOT_UNINSTALLING,
    READY_INSTALL,
    ROOT_INSTALLING,
    SYSTEM_INSTALLING,
    COMPLETE,
    CANCELLED,
}
