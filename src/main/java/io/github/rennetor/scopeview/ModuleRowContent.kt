/*
 * Bundles the per-package state that one module row renders into a value type whose generated
 * equals compares successive rows. The layout check overwrites four volatile fields on a copy with
 * the next row's values and leaves the rest to data-class equality, so any field added to the
 * constructor counts toward layout unless it is also copied there.
 */
package io.github.rennetor.scopeview

import io.github.rennetor.scopeview.data.RootApkInstallResult
import io.github.rennetor.scopeview.data.VerifiedApk
import io.github.rennetor.scopeview.domain.ModuleUpdate
import io.github.rennetor.scopeview.domain.VersionIdentity

internal data class ModuleRowContent(
    val phase: ModuleUpdatePhase? = null,
    val systemInstallBlocked: Boolean = false,
    val ignored: Boolean,
    val update: ModuleUpdate?,
    val releaseNotes: ReleaseNotesState?,
    val downloadProgress: Int?,
    val downloadError: DownloadProblem?,
    val installing: Boolean,
    val preparedApk: VerifiedApk?,
    val installFailure: RootApkInstallResult.Failure?,
    val installSuccess: VersionIdentity?,
    val cleanupWarning: Boolean,
    val customLookup: Boolean,
    val officiallyUnlisted: Boolean,
    val busy: Boolean,
    val downloadDetails: DownloadFailureDetails? = null
) {
    /**
     * Two rows share a layout when they differ only in phase, system install
     * blocking, download progress and busy state.
     */
    fun hasSameLayoutAs(next: ModuleRowContent): Boolean =
        copy(
            phase = next.phase,
            systemInstallBlocked = next.systemInstallBlocked,
            downloadProgress = next.downloadProgress,
            busy = next.busy
        ) == next
}
