package io.github.rennetor.scopeview.data

/**
 * Discover state as DiscoveryStore reads it from its preferences. Timestamps are null when no
 * positive value was stored.
 */
data class DiscoveryPersistedState(
    val savedPackages: Set<String>,
    val readVersions: Map<String, String>,
    val firstSeen: Map<String, Long>,
    val baselineAtMillis: Long?,
    val unseenInitialized: Boolean,
    val seenPackages: Set<String>,
    val lastAttemptAtMillis: Long?,
    val fetchedAtMillis: Long?,
    val channelOverride: String?,
    val blockedPackages: Set<String>,
)
