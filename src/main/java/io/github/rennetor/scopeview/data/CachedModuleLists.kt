package io.github.rennetor.scopeview.data

import io.github.rennetor.scopeview.domain.InstalledModule
import io.github.rennetor.scopeview.domain.OfficialModuleCatalog
import io.github.rennetor.scopeview.domain.ScopeAssignment
import io.github.rennetor.scopeview.domain.ScopeModuleState

/**
 * Every default stands for an empty, never-read cache: read times of zero mean not yet read. A
 * null displayAssignments is distinct from an empty list.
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
