/*
 * Builds a module row's state from a ScopeViewSnapshot by looking up each per-package map or set
 * by package name, so absent entries become null fields or false flags. Update availability is
 * left to ModuleUpdateSelection, which is given the snapshot's updates and ignored packages.
 */
package io.github.rennetor.scopeview

import io.github.rennetor.scopeview.domain.ModuleUpdateSelection

internal fun ScopeViewSnapshot.moduleRowContent(
    packageName: String
): ModuleRowContent = ModuleRowContent(
    phase = updatePhases[packageName],
    systemInstallBlocked =
        installingPackage != null ||
            externalInstallingPackage != null ||
            selfReplacementStarted ||
            bulkProgress?.isRunning == true,
    ignored = packageName in ignoredUpdatePackages,
    update = updates[packageName],
    releaseNotes = releaseNotes[packageName],
    downloadProgress = downloadProgress[packageName],
    downloadError = downloadErrors[packageName],
    installing = installingPackage == packageName,
    preparedApk = preparedApks[packageName],
    installFailure = rootInstallFailures[packageName],
    installSuccess = rootInstallSuccesses[packageName],
    cleanupWarning = packageName in rootInstallCleanupWarnings,
    customLookup = packageName in customLookupPackages,
    officiallyUnlisted = moduleCatalog.let { catalog ->
        catalog != null &&
            catalog.entries[packageName]?.selectRelease(catalog.preferredChannel) == null
    },
    busy = packageName in updatingPackages ||
        packageName in downloadProgress ||
        installingPackage == packageName ||
        packageName in moduleReinstall?.pendingPackages.orEmpty() ||
        externalInstallingPackage == packageName ||
        selfReplacementStarted ||
        bulkProgress?.isRunning == true,
    downloadDetails = downloadFailureDetails[packageName]
)

internal fun ScopeViewSnapshot.availableUpdatePackages(): Set<String> =
    ModuleUpdateSelection.availablePackages(
        modules = modules,
        updates = updates,
        ignoredPackages = ignoredUpdatePackages
    )

internal fun ScopeViewSnapshot.hasAvailableUpdate(packageName: String): Boolean =
    ModuleUpdateSelection.isAvailable(
        packageName = packageName,
        updates = updates,
        ignoredPackages = ignoredUpdatePackages
    )
