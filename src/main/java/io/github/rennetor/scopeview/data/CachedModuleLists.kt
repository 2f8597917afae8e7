/*
 * Holds a cached snapshot of installed modules, scope assignments and the module catalog, each
 * section stamped with its own read time. merge combines snapshots section by section. It takes a
 * section from the newer value only when that time is nonzero and not older, so a zero time means
 * nothing was read and never overwrites. observeCachedModule folds one module lookup into the
 * stored cache through merge, then adjusts the absent set. knownScopeAssignments exposes scopes
 * only after they have been read.
 */
package io.github.rennetor.scopeview.data

import io.github.rennetor.scopeview.domain.InstalledModule
import io.github.rennetor.scopeview.domain.OfficialModuleCatalog
import io.github.rennetor.scopeview.domain.ScopeAssignment
import io.github.rennetor.scopeview.domain.ScopeModuleState

/**
 * The defaults describe an empty cache in which every read time is zero.
 */
data class CachedModuleLists(
  val modules: List<InstalledModule> = emptyList(),
  val assignments: List<ScopeAssignment> = emptyList(),
  val displayAssignments: List<ScopeAssignment>? = null,
  val moduleStates: List<ScopeModuleState> = emptyList(),
  val appLabels: Map<String, String> = emptyMap(),
  val modulesReadAtMillis: Long = 0,
  val modulesComplete: Boolean = false,
  val scopesReadAtMillis: Long = 0,
  val catalog: OfficialModuleCatalog? = null,
  val catalogReadAtMillis: Long = 0,
  val catalogSource: String? = null,
  val catalogNetworkFailed: Boolean = false,
  val catalogDetailFailures: Int = 0,
  val catalogChannelDefaulted: Boolean = false,
  val absentModulePackages: Set<String> = emptySet(),
)

internal fun CachedModuleLists.merge(newer: CachedModuleLists): CachedModuleLists {
  /**
   * Ties go to the newer value: with both times at 500, newer wins. A newer time of 0 never wins,
   * even against 0.
   */
  val modulesTakeNewer = newer.modulesReadAtMillis > 0L && newer.modulesReadAtMillis >= modulesReadAtMillis
  val mergedAbsent = if (modulesTakeNewer) {
    // Packages the newer snapshot carries are no longer considered absent.
    (absentModulePackages + newer.absentModulePackages) -
      newer.modules.map { it.packageName }.toSet()
  } else {
    absentModulePackages
  }
  val mergedModules = when {
    !modulesTakeNewer -> modules
    // A complete newer list replaces the old one. A partial list is overlaid by package name, so
    // old [a, b] plus newer [b2, c] gives [a, b2, c] in that order.
    newer.modulesComplete -> newer.modules.toList()
    else -> {
      val merged = linkedMapOf<String, InstalledModule>()
      modules.forEach { merged[it.packageName] = it }
      newer.modules.forEach { merged[it.packageName] = it }
      merged.values.toList()
    }
  }
  val scopesTakeNewer = newer.scopesReadAtMillis > 0L && newer.scopesReadAtMillis >= scopesReadAtMillis
  val catalogTakeNewer = newer.catalogReadAtMillis > 0L && newer.catalogReadAtMillis >= catalogReadAtMillis
  /**
   * Absent packages are filtered out last. With old modules [a, b], newer partial [c] and absent
   * {b}, the result is [a, c].
   */
  return copy(
    modules = mergedModules.filterNot { it.packageName in mergedAbsent },
    assignments = if (scopesTakeNewer) newer.assignments.toList() else assignments,
    displayAssignments = if (scopesTakeNewer) newer.displayAssignments?.toList() else displayAssignments,
    moduleStates = if (scopesTakeNewer) newer.moduleStates.toList() else moduleStates,
    appLabels = if (scopesTakeNewer) newer.appLabels.toMap() else appLabels,
    modulesReadAtMillis = if (modulesTakeNewer) newer.modulesReadAtMillis else modulesReadAtMillis,
    modulesComplete = if (modulesTakeNewer) newer.modulesComplete else modulesComplete,
    scopesReadAtMillis = if (scopesTakeNewer) newer.scopesReadAtMillis else scopesReadAtMillis,
    catalog = if (catalogTakeNewer) newer.catalog else catalog,
    catalogReadAtMillis = if (catalogTakeNewer) newer.catalogReadAtMillis else catalogReadAtMillis,
    catalogSource = if (catalogTakeNewer) newer.catalogSource else catalogSource,
    catalogNetworkFailed = if (catalogTakeNewer) newer.catalogNetworkFailed else catalogNetworkFailed,
    catalogDetailFailures = if (catalogTakeNewer) newer.catalogDetailFailures else catalogDetailFailures,
    catalogChannelDefaulted = if (catalogTakeNewer) newer.catalogChannelDefaulted else catalogChannelDefaulted,
    absentModulePackages = mergedAbsent
  )
}

/**
 * Merges a freshly read installed module (or its absence, when [module] is null) into the
 * stored cache, falling back to [fallback] when nothing is stored. Returns the cache value
 * to persist.
 */
internal fun observeCachedModule(
  stored: CachedModuleLists?,
  fallback: CachedModuleLists,
  packageName: String,
  module: InstalledModule?,
  atMillis: Long
): CachedModuleLists {
  // Throws IllegalArgumentException when a found module belongs to another package.
  require(module == null || module.packageName == packageName)
  val latest = if (stored == null) {
    fallback
  } else {
    // The fallback's module time is zeroed unless it beats the stored one, so an older fallback
    // cannot replace stored modules. Its scope and catalog sections still merge by their own
    // times.
    stored.merge(
      fallback.copy(
        modulesReadAtMillis = fallback.modulesReadAtMillis.takeIf { it > stored.modulesReadAtMillis } ?: 0L
      )
    )
  }
  // On duplicate package names the entry from latest wins, because associateBy keeps the last one.
  // The observed package is removed here and re-added only if it was found.
  val knownModules = (fallback.modules + latest.modules)
    .associateBy { it.packageName }
    .values
    .filterNot { it.packageName in latest.absentModulePackages }
    .filterNot { it.packageName == packageName }
  return latest.copy(
    modules = knownModules + listOfNotNull(module),
    // Snapshot freshness only rises to meet the read time.
    modulesReadAtMillis = maxOf(atMillis, latest.modulesReadAtMillis),
    // A miss marks the package absent; a hit clears that mark.
    absentModulePackages = if (module == null) {
      latest.absentModulePackages + packageName
    } else {
      latest.absentModulePackages - packageName
    }
  )
}

/** The scope snapshot currently held, or null while none has been read. */
fun CachedModuleLists.knownScopeAssignments(): List<ScopeAssignment>? =
  if (scopesReadAtMillis > 0L) displayAssignments ?: assignments else null
