/*
 * The result of StartupPolicy: the launch screen and whether to refresh.
 */
package io.github.rennetor.scopeview.domain

data class StartupDecision(val destination: StartupDestination, val refresh: Boolean)
