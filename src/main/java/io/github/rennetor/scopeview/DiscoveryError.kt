package io.github.rennetor.scopeview

/** Failure categories for discovery. */
enum class DiscoveryError {
    /**
     * Reordering these entries changes their ordinals and their comparison order.
     */
    NETWORK,
    INVALID_CATALOG,
    CACHE
}
