/*
 * Holds one reinstall request, whose id, package, file name and hash ModuleReinstallCheckpoint
 * checks before encoding or decoding.
 */
package io.github.rennetor.scopeview.domain

data class ModuleReinstallRequest(
    val id: String,
    val packageName: String,
    val label: String,
    val original: VersionIdentity,
    val target: VersionIdentity,
    val userId: Int,
    val fileName: String,
    val sha256: String,
)
