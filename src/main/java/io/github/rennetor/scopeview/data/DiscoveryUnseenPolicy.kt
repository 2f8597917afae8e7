package io.github.rennetor.scopeview.data

object DiscoveryUnseenPolicy {
    /**
     * The first catalog ever reconciled counts as seen as a whole, so only modules added later show
     * up as unseen. Once initialized, the state is kept as it is.
     */
    fun reconcile(state: DiscoveryUnseenState, packages: Collection<String>): DiscoveryUnseenState =
        if (state.initialized) state else DiscoveryUnseenState(initialized = true, seenPackages = state.seenPackages + packages)

    /**
     * Adds the packages to the seen set; the initialized flag is left alone.
     */
    fun acknowledge(state: DiscoveryUnseenState, packages: Collection<String>): DiscoveryUnseenState =
        state.copy(seenPackages = state.seenPackages + packages)
}
