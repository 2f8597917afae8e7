package io.github.rennetor.scopeview.data

/**
 * seenPackages means nothing until initialized is set: before that the UNSEEN feed stays empty.
 */
data class DiscoveryUnseenState(
    val initialized: Boolean,
    val seenPackages: Set<String>,
)
