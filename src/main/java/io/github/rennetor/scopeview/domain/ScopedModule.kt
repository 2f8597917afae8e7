/*
 * Describes one module's enabled state, either as flat flags or per user. The per-user maps take
 * priority; a user whose scope entry is missing still counts as enabled.
 */
package io.github.rennetor.scopeview.domain

data class ScopedModule(
    val packageName: String,
    val label: String,
    val installed: Boolean,
    val moduleEnabled: Boolean,
    val scopeEnabled: Boolean?,
    val userIds: List<Int>,
    val scopeEnabledByUser: Map<Int, Boolean>,
    val moduleEnabledByUser: Map<Int, Boolean>,
) {
    val enabledForApp: Boolean
        get() =
            when {
                // With only scope entries present, `any` over the empty module map gives false.
                moduleEnabledByUser.isNotEmpty() || scopeEnabledByUser.isNotEmpty() ->
                    moduleEnabledByUser.any { (userId, moduleEnabled) ->
                        moduleEnabled && scopeEnabledByUser[userId] != false
                    }
                else -> moduleEnabled && scopeEnabled != false
            }
}
