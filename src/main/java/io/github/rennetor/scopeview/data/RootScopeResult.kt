/*
 * Outcome of a root scope read: Success carries assignments and optional module states, and
 * Failure carries a Reason plus a suMissing flag that RootScopeRepository sets when su cannot be
 * started.
 */
package io.github.rennetor.scopeview.data

import io.github.rennetor.scopeview.domain.ScopeAssignment
import io.github.rennetor.scopeview.domain.ScopeModuleState

internal sealed interface RootScopeResult {
    data class Success(
        val assignments: List<ScopeAssignment>,
        val moduleStates: List<ScopeModuleState> = emptyList(),
    ) : RootScopeResult

    data class Failure(
        val reason: Reason,
        val suMissing: Boolean = false,
    ) : RootScopeResult

    enum class Reason {
        ROOT_UNAVAILABLE,
        ROOT_DENIED,
        TIMEOUT,
        DATABASE_UNAVAILABLE,
        DATABASE_PERMISSION_DENIED,
        UNSUPPORTED_SCHEMA,
        READ_FAILED,
        INVALID_RESPONSE,
    }
}
