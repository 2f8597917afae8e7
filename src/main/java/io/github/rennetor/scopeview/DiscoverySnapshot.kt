/*
 * Immutable discovery state: fetched modules, loading and error status, per-package sets and maps
 * (saved, read versions, first seen, seen, detail loading or failed, blocked), plus manager and
 * module release channels. Every field has a default, so DiscoverySnapshot() is a valid empty
 * state.
 */
package io.github.rennetor.scopeview

import io.github.rennetor.scopeview.domain.DiscoveryModule
import io.github.rennetor.scopeview.domain.ReleaseChannel

internal data class DiscoverySnapshot(
    val modules: List<DiscoveryModule> = emptyList(),
    val loading: Boolean = false,
    val fetchedAtMillis: Long? = null,
    val error: DiscoveryError? = null,
    val errorMessage: String? = null,
    val savedPackages: Set<String> = emptySet(),
    val readVersions: Map<String, String> = emptyMap(),
    val firstSeen: Map<String, Long> = emptyMap(),
    val baselineAtMillis: Long? = null,
    val unseenInitialized: Boolean = false,
    val seenPackages: Set<String> = emptySet(),
    val detailsLoading: Set<String> = emptySet(),
    val detailsFailed: Set<String> = emptySet(),
    val managerChannel: ReleaseChannel = ReleaseChannel.STABLE,
    val channel: ReleaseChannel = ReleaseChannel.STABLE,
    val blockedPackages: Set<String> = emptySet()
) {
    /**
     * Checks only error, so a set errorMessage alone does not count.
     */
    val hasError: Boolean get() = error != null
}
