package io.github.rennetor.scopeview.domain

object DiscoveryFeed {
    fun select(
        modules: Iterable<DiscoveryModule>,
        mode: DiscoveryFeedMode,
        query: String,
        hideInstalled: Boolean,
        installed: Set<String>,
        saved: Set<String>,
        readVersions: Map<String, String>,
        firstSeen: Map<String, Long>,
        baselineAtMillis: Long?,
        channel: ReleaseChannel,
        sortOrder: DiscoverySortOrder = DiscoverySortOrder.DEFAULT,
        hideSaved: Boolean = false,
        seenPackages: Set<String> = emptySet(),
        unseenInitialized: Boolean = false,
        blockedPackages: Set<String> = emptySet(),
    ): List<DiscoveryModule> {
        val normalizedQuery = query.trim().lowercase()
        // Sort keys per mode:
        // NEW: first seen, release date, unread; UNSEEN: first seen, unread, release date;
        // otherwise: release date, unread. Ties are broken by package name.
        val defaultComparator =
            compareByDescending<DiscoveryModule> { module ->
                when (mode) {
                    // NEW prefers the module's own creation time over the locally recorded
                    // first-seen time; with neither, it sorts last.
                    DiscoveryFeedMode.NEW ->
                        module.createdAtMillis ?: firstSeen[module.packageName] ?: 0L

                    DiscoveryFeedMode.UNSEEN -> firstSeen[module.packageName] ?: 0L
                    else -> module.selectedRelease(channel)?.publishedAtMillis ?: 0L
                }
            }
                .thenByDescending { module ->
                    when (mode) {
                        DiscoveryFeedMode.NEW ->
                            module.selectedRelease(channel)?.publishedAtMillis ?: 0L

                        else -> if (isUnread(module, channel, readVersions)) 1 else 0
                    }
                }
                .thenByDescending { module ->
                    when (mode) {
                        DiscoveryFeedMode.NEW -> if (isUnread(module, channel, readVersions)) 1 else 0
                        DiscoveryFeedMode.UNSEEN ->
                            module.selectedRelease(channel)?.publishedAtMillis ?: 0L

                        else -> 0
                    }
                }
                .thenBy { it.packageName }
        val comparator =
            if (sortOrder == DiscoverySortOrder.STARS) {
                // Modules without a star count sort as -1, after those with 0 stars; equal counts
                // fall back to the default order.
                compareByDescending<DiscoveryModule> { it.starCount ?: -1L }.then(defaultComparator)
            } else {
                defaultComparator
            }

        // hideSaved is ignored in BOOKMARKS mode, which lists only saved packages and would
        // otherwise always come out empty.
        return modules.asSequence()
            .filterNot { it.packageName in blockedPackages }
            .filter { !hideInstalled || it.packageName !in installed }
            .filter { !hideSaved || it.packageName !in saved || mode == DiscoveryFeedMode.BOOKMARKS }
            .filter { mode != DiscoveryFeedMode.BOOKMARKS || it.packageName in saved }
            .filter {
                // UNSEEN stays empty until seen packages are initialized, since otherwise every
                // module would count as unseen.
                mode != DiscoveryFeedMode.UNSEEN || (unseenInitialized && it.packageName !in seenPackages)
            }
            .filter {
                normalizedQuery.isEmpty() || matches(it, normalizedQuery)
            }
            .sortedWith(comparator)
            .toList()
    }

    /**
     * Only blocked packages are excluded here, and the count is 0 before initialization, matching
     * UNSEEN in select.
     */
    fun unseenCount(
        modules: Iterable<DiscoveryModule>,
        seenPackages: Set<String>,
        initialized: Boolean,
        blockedPackages: Set<String> = emptySet(),
    ): Int = if (initialized) modules.count { it.packageName !in seenPackages && it.packageName !in blockedPackages } else 0

    /**
     * Without a version key a module is never unread; a package with no read version counts as
     * unread.
     */
    fun isUnread(
        module: DiscoveryModule,
        channel: ReleaseChannel,
        readVersions: Map<String, String>,
    ): Boolean = module.versionKey(channel)?.let { it != readVersions[module.packageName] } ?: false

    fun isNew(
        module: DiscoveryModule,
        firstSeen: Map<String, Long>,
        baselineAtMillis: Long?,
    ): Boolean {
        // A baseline or first-seen time that is null, zero or negative means not new; equal to the
        // baseline is not new either.
        val baseline = baselineAtMillis?.takeIf { it > 0 } ?: return false
        val firstSeenAt = firstSeen[module.packageName]?.takeIf { it > 0 } ?: return false
        return firstSeenAt > baseline
    }

    private fun matches(module: DiscoveryModule, query: String): Boolean =
        listOf(module.title, module.packageName, module.summary)
            .plus(module.scope.orEmpty())
            .plus(module.authors)
            .any { value -> value.lowercase().contains(query) }
}
