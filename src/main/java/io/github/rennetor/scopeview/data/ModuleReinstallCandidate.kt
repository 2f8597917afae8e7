package io.github.rennetor.scopeview.data

import io.github.rennetor.scopeview.domain.InstalledModule

/**
 * One module of a reinstall batch with the verified APK that replaces it.
 */
data class ModuleReinstallCandidate(
    val module: InstalledModule,
    val apk: VerifiedApk,
)
