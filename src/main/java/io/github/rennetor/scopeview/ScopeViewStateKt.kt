@file:JvmName("ScopeViewStateKt")

package io.github.rennetor.scopeview

import io.github.rennetor.scopeview.data.VerifiedApk
import io.github.rennetor.scopeview.domain.GitHubRepository
import io.github.rennetor.scopeview.domain.ModuleUpdate
import io.github.rennetor.scopeview.domain.ReleaseVersionPolicy
import io.github.rennetor.scopeview.domain.VersionIdentity
import io.github.rennetor.scopeview.domain.matchesCustomSource

/**
 * Returns null when the update has no custom repository. Custom updates are READY at once, and
 * null notes become empty text.
 */
fun suppliedReleaseNotes(update: ModuleUpdate): ReleaseNotesState? =
    update.customRepository?.let { source ->
        ReleaseNotesState(
            tag = update.releaseTag,
            status = ReleaseNotesStatus.READY,
            text = update.releaseNotes.orEmpty(),
            customRepository = source,
        )
    }

/**
 * A cached state is kept only when it matches the update's tag and source; otherwise it is null.
 */
fun releaseNotesRenderKey(
    update: ModuleUpdate,
    cached: ReleaseNotesState?,
): ReleaseNotesRenderKey =
    ReleaseNotesRenderKey(
        tag = update.releaseTag,
        source = update.customRepository,
        cached = cached?.takeIf { it.matches(update) },
        supplied = update.releaseNotes,
    )

internal fun ScopeViewSnapshot.invalidateCustomSources(
    sources: Map<String, GitHubRepository>,
    official: Map<String, ModuleUpdate>,
): ScopeViewSnapshot {
    // Custom entries that no longer match the configured sources are dropped outright.
    val invalidCustomPackages = customUpdates
        .filterNot { (_, update) -> update.matchesCustomSource(sources) }
        .keys
    // Invalid entries in updates are replaced by the official update, or removed when there is
    // none.
    val invalidPackages = updates
        .filterNot { (_, update) -> update.matchesCustomSource(sources) }
        .keys
    // Packages with an update, reinstall or external install in progress keep their state.
    val controlled = invalidPackages - updatingPackages - moduleReinstall?.pendingPackages.orEmpty() -
        listOfNotNull(externalInstallingPackage).toSet()
    // Release notes tied to a custom repository survive only while that package still maps to the
    // same source.
    return copy(
        customUpdates = customUpdates - invalidCustomPackages,
        customUpdateVersions = customUpdateVersions - invalidCustomPackages,
        updates = updates - invalidPackages + official.filterKeys(invalidPackages::contains),
        releaseNotes = releaseNotes.filter { (packageName, notes) ->
            notes.customRepository == null || sources[packageName] == notes.customRepository
        },
        rootInstallFailures = rootInstallFailures - controlled,
        preparedApks = preparedApks - controlled,
        downloadErrors = downloadErrors - controlled,
        downloadFailureDetails = downloadFailureDetails - controlled,
    )
}

/**
 * Clears install bookkeeping only when the installed version equals the APK's and that APK is
 * still the prepared one; otherwise the snapshot is returned unchanged.
 */
internal fun ScopeViewSnapshot.confirmSystemInstall(
    apk: VerifiedApk,
    installed: VersionIdentity?,
): ScopeViewSnapshot =
    if (
        installed == null ||
        !ReleaseVersionPolicy.sameVersion(installed, VersionIdentity(apk.versionCode, apk.versionName)) ||
        preparedApks[apk.packageName] != apk
    ) {
        this
    } else {
        val packageName = apk.packageName
        copy(
            preparedApks = preparedApks - packageName,
            rootInstallFailures = rootInstallFailures - packageName,
            rootInstallCleanupWarnings = rootInstallCleanupWarnings - packageName,
            downloadErrors = downloadErrors - packageName,
            downloadFailureDetails = downloadFailureDetails - packageName,
        )
    }

/**
 * The button stays visible during a bulk run even when nothing remains available.
 */
fun shouldShowBulkUpdateButton(
    bulkRunning: Boolean,
    availableCount: Int,
): Boolean = bulkRunning || availableCount > 0
