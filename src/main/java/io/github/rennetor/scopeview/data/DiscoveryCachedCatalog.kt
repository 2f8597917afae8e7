/*
 * Pairs a cached catalog body with its optional fetch time.
 */
package io.github.rennetor.scopeview.data

data class DiscoveryCachedCatalog(
    val body: String,
    val fetchedAtMillis: Long?,
)
