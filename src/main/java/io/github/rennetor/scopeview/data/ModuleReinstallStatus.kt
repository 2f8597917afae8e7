/*
 * Holds one reinstall status value: the optional checkpoint, a busy flag, an issue or an install
 * or uninstall failure, the packages still pending, and a completed-of-total count that starts at
 * 0 of 1.
 */
package io.github.rennetor.scopeview.data

import io.github.rennetor.scopeview.domain.ModuleReinstallCheckpoint
import io.github.rennetor.scopeview.domain.ModuleReinstallIssue

data class ModuleReinstallStatus(
    val checkpoint: ModuleReinstallCheckpoint?,
    val busy: Boolean = false,
    val issue: ModuleReinstallIssue? = null,
    val installFailure: RootApkInstallResult.Failure? = null,
    val uninstallFailure: RootModuleUninstallResult.Failure? = null,
    val pendingPackages: Set<String> = emptySet(),
    val completedCount: Int = 0,
    val totalCount: Int = 1,
)
