/*
 * Names the per-package stages of a module update that rows display.
 */
package io.github.rennetor.scopeview

internal enum class ModuleUpdatePhase {
    QUEUED,
    DOWNLOADING,
    WAITING_INSTALL,
    INSTALLING
}
