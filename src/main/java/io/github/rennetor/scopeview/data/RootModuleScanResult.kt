/*
 * A scan outcome: Success holds the modules, a complete flag and a count of packages seen, while
 * Failure holds a reason string plus granted and suMissing flags, both false unless set.
 */
package io.github.rennetor.scopeview.data

import io.github.rennetor.scopeview.domain.InstalledModule

sealed interface RootModuleScanResult {
    data class Success(
        val modules: List<InstalledModule>,
        val complete: Boolean,
        val packagesSeen: Int,
    ) : RootModuleScanResult

    data class Failure(
        val reason: String,
        val granted: Boolean = false,
        val suMissing: Boolean = false,
    ) : RootModuleScanResult
}
