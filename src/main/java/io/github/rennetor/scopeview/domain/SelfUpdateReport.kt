/*
 * Result of `reconcile`: target, installed version, confirmation and settled bulk progress.
 */
package io.github.rennetor.scopeview.domain

data class SelfUpdateReport(
    val target: VersionIdentity,
    val installed: VersionIdentity,
    val confirmed: Boolean,
    val bulkProgress: BulkUpdateProgress?,
)
