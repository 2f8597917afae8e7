/*
 * Decides whether to refresh the catalog at startup. It does so only when automatic refresh is
 * enabled, either fetch time is stale or missing, and the retry spacing allows it.
 */
package io.github.rennetor.scopeview.domain

object InitialCatalogRefresh {
    const val MAX_CACHE_AGE_MILLIS = 4 * 60 * 60 * 1000L
    const val RETRY_INTERVAL_MILLIS = 10 * 60 * 1000L

    fun shouldRefresh(
        updatesFetchedAtMillis: Long?,
        discoveryFetchedAtMillis: Long?,
        lastAttemptMillis: Long,
        nowMillis: Long,
        automaticEnabled: Boolean = true
    ): Boolean {
        if (!automaticEnabled) return false
        if (updatesFetchedAtMillis.fresh(nowMillis) &&
            discoveryFetchedAtMillis.fresh(nowMillis)
        ) return false
        // A non-positive or future last-attempt time counts as no attempt, so a clock moved
        // backwards cannot block retries.
        return lastAttemptMillis <= 0L ||
                nowMillis < lastAttemptMillis ||
                nowMillis - lastAttemptMillis >= RETRY_INTERVAL_MILLIS
    }

    /**
     * Null, non-positive and future timestamps are never fresh.
     */
    private fun Long?.fresh(now: Long): Boolean =
        this != null && this > 0L && now >= this && now - this < MAX_CACHE_AGE_MILLIS
}
