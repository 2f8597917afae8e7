package io.github.rennetor.scopeview.data

import io.github.rennetor.scopeview.domain.ModuleReinstallIssue

/**
 * Thrown when a reinstall step is refused; the manager reports issue instead of RECOVERY_FAILED.
 */
class ReinstallValidationException(val issue: ModuleReinstallIssue) : Exception()
