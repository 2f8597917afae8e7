/*
 * A module's enabled flag, per user or for all users when userId is null.
 */
package io.github.rennetor.scopeview.domain

data class ScopeModuleState(
    val modulePackageName: String,
    val userId: Int?,
    val enabled: Boolean,
)
