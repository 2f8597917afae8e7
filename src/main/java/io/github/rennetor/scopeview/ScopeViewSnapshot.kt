/*
 * Holds, as one immutable value, the state gathered around root access, module scans, the module
 * catalog, downloads, installs, bulk updates and the APK cache. Only ScopeViewSnapshot is
 * declared, and it does no work itself, so each change means building a new instance, for example
 * with the generated copy function. Every property has a default, so the no-argument constructor
 * gives a starting state: Boolean flags false, nullable results null, collections empty, the
 * failure count zero, rootAccess UNKNOWN, moduleCatalogReadStatus NEVER_READ and moduleScanSource
 * "package_manager".
 */
package io.github.rennetor.scopeview

import io.github.rennetor.scopeview.data.ApkCacheCleanResult
import io.github.rennetor.scopeview.data.ApkCacheUsage
import io.github.rennetor.scopeview.data.ModuleReinstallStatus
import io.github.rennetor.scopeview.data.RootApkInstallResult
import io.github.rennetor.scopeview.data.RootModuleCatalogResult
import io.github.rennetor.scopeview.data.RootScopeResult
import io.github.rennetor.scopeview.data.VerifiedApk
import io.github.rennetor.scopeview.domain.BulkUpdatePlan
import io.github.rennetor.scopeview.domain.BulkUpdateProgress
import io.github.rennetor.scopeview.domain.BulkUpdateSummary
import io.github.rennetor.scopeview.domain.InstalledModule
import io.github.rennetor.scopeview.domain.ModuleUpdate
import io.github.rennetor.scopeview.domain.OfficialModuleCatalog
import io.github.rennetor.scopeview.domain.ReleaseChannel
import io.github.rennetor.scopeview.domain.ScopeAssignment
import io.github.rennetor.scopeview.domain.ScopeModuleState
import io.github.rennetor.scopeview.domain.ScopedApp
import io.github.rennetor.scopeview.domain.SelfUpdateReport
import io.github.rennetor.scopeview.domain.StartupDecision
import io.github.rennetor.scopeview.domain.VersionIdentity

/**
 * As a data class, equals and hashCode compare every property, so two snapshots differing in a
 * single map entry are unequal. No init block checks that related properties agree, so the class
 * itself does not stop rootLoading and rootConnected from both being true, or moduleScanning and
 * moduleScanFailed from both being true. Any copy also carries over whatever it does not name. For
 * example, copy(rootLoading = true) on a snapshot whose rootError is set keeps that rootError,
 * unless the call also passes rootError = null. Map and set properties are likewise replaced
 * whole, never merged, when passed to copy.
 */
internal data class ScopeViewSnapshot(
    val startupDecision: StartupDecision? = null,
    val moduleReinstall: ModuleReinstallStatus? = null,
    val updatingPackages: Set<String> = emptySet(),
    val updatePhases: Map<String, ModuleUpdatePhase> = emptyMap(),
    val selfReplacementStarted: Boolean = false,
    val externalInstallingPackage: String? = null,
    val listCacheLoading: Boolean = false,
    val listCacheLoaded: Boolean = false,
    val listCacheAtMillis: Long? = null,
    val rootAccess: RootAccessState = RootAccessState.UNKNOWN,
    val suMissing: Boolean = false,
    val moduleScanSource: String = "package_manager",
    val ignoredUpdatePackages: Set<String> = emptySet(),
    val assignments: List<ScopeAssignment> = emptyList(),
    val scopeModuleStates: List<ScopeModuleState> = emptyList(),
    val scopeReadAtMillis: Long? = null,
    val moduleScanAtMillis: Long? = null,
    val apps: List<ScopedApp> = emptyList(),
    val modules: List<InstalledModule> = emptyList(),
    val updates: Map<String, ModuleUpdate> = emptyMap(),
    val moduleCatalog: OfficialModuleCatalog? = null,
    val moduleCatalogSource: String? = null,
    val moduleCatalogModifiedAtMillis: Long? = null,
    val moduleCatalogChannel: ReleaseChannel? = null,
    val moduleCatalogNetworkFailed: Boolean = false,
    val moduleCatalogDefaultChannel: Boolean = false,
    val moduleCatalogReadStatus: ModuleCatalogReadStatus = ModuleCatalogReadStatus.NEVER_READ,
    val moduleCatalogReadFailure: RootModuleCatalogResult.Reason? = null,
    val moduleCatalogDetailFailures: Int = 0,
    val customUpdates: Map<String, ModuleUpdate> = emptyMap(),
    val customUpdateVersions: Map<String, VersionIdentity> = emptyMap(),
    val customLookupPackages: Set<String> = emptySet(),
    val releaseNotes: Map<String, ReleaseNotesState> = emptyMap(),
    val installingPackage: String? = null,
    val rootInstallFailures: Map<String, RootApkInstallResult.Failure> = emptyMap(),
    val rootInstallSuccesses: Map<String, VersionIdentity> = emptyMap(),
    val rootInstallCleanupWarnings: Set<String> = emptySet(),
    val bulkPlan: BulkUpdatePlan? = null,
    val bulkProgress: BulkUpdateProgress? = null,
    val bulkSummary: BulkUpdateSummary? = null,
    val rootLoading: Boolean = false,
    val rootError: RootScopeResult.Reason? = null,
    val rootConnected: Boolean = false,
    val rootReadSilent: Boolean = false,
    val moduleScanning: Boolean = false,
    val moduleScanFailed: Boolean = false,
    val downloadProgress: Map<String, Int> = emptyMap(),
    val preparedApks: Map<String, VerifiedApk> = emptyMap(),
    val downloadErrors: Map<String, DownloadProblem> = emptyMap(),
    val downloadFailureDetails: Map<String, DownloadFailureDetails> = emptyMap(),
    val selfUpdateReport: SelfUpdateReport? = null,
    val apkCacheUsage: ApkCacheUsage? = null,
    val apkCacheReading: Boolean = false,
    val apkCacheCleaning: Boolean = false,
    val apkCacheError: Boolean = false,
    val apkCacheResult: ApkCacheCleanResult? = null
)
