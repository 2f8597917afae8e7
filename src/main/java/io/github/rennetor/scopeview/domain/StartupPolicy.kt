/*
 * Chooses the launch screen. Any existing, pending or notified update opens UPDATES without a
 * refresh. Otherwise DISCOVER opens, and it refreshes only when automaticEnabled is true.
 */
package io.github.rennetor.scopeview.domain

object StartupPolicy {
    fun decide(
        hasUpdates: Boolean,
        automaticEnabled: Boolean,
        updatePending: Boolean = false,
        openedFromUpdateNotification: Boolean = false,
    ): StartupDecision =
        if (hasUpdates || updatePending || openedFromUpdateNotification) {
            StartupDecision(StartupDestination.UPDATES, refresh = false)
        } else {
            StartupDecision(StartupDestination.DISCOVER, refresh = automaticEnabled)
        }
}
