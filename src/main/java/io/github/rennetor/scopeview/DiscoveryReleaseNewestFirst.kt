/*
 * Sorts releases newest first by publishedAtMillis.
 */
package io.github.rennetor.scopeview

import io.github.rennetor.scopeview.domain.DiscoveryRelease

internal class DiscoveryReleaseNewestFirst : Comparator<DiscoveryRelease> {
    /**
     * Swapped arguments reverse ascending order, so larger timestamps sort earlier and equal ones
     * give 0.
     */
    override fun compare(o1: DiscoveryRelease, o2: DiscoveryRelease): Int =
        compareValues(o2.publishedAtMillis, o1.publishedAtMillis)
}
