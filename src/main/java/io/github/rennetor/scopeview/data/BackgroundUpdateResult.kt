/*
 * Carries the outcome of one background check: the catalog to keep, the modules with an update
 * pending, and whether the check fell short.
 */
package io.github.rennetor.scopeview.data

import io.github.rennetor.scopeview.domain.InstalledModule
import io.github.rennetor.scopeview.domain.OfficialModuleCatalog

data class BackgroundUpdateResult(
    val catalog: OfficialModuleCatalog,
    val pendingModules: List<InstalledModule>,
    val incomplete: Boolean
) {
    /**
     * True only when nothing is pending and the check was complete.
     */
    val shouldCancelReminder: Boolean
        get() = pendingModules.isEmpty() && !incomplete
}
