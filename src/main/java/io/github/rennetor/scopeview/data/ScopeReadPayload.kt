/*
 * Turns the JSON text returned by a root scope read into a RootScopeResult. When "ok" is false,
 * the error code maps to a Failure reason, and an unknown or missing code maps to READ_FAILED.
 * Otherwise it builds the assignments, each marked scopeEnabled = true, and the per-module states.
 * Any parse exception, including a missing key or a wrong type, becomes INVALID_RESPONSE.
 */
package io.github.rennetor.scopeview.data

import io.github.rennetor.scopeview.domain.ScopeAssignment
import io.github.rennetor.scopeview.domain.ScopeModuleState
import org.json.JSONObject

internal object ScopeReadPayload {
    fun decode(payload: String): RootScopeResult { return try {
        val root = JSONObject(payload)
        // optBoolean returns false when "ok" is absent, so a payload without it is treated as a
        // failed read.
        if (!root.optBoolean("ok")) {
            return RootScopeResult.Failure(
                when (root.optString("error")) {
                    "DATABASE_PERMISSION_DENIED" ->
                        RootScopeResult.Reason.DATABASE_PERMISSION_DENIED
                    "DATABASE_UNAVAILABLE" -> RootScopeResult.Reason.DATABASE_UNAVAILABLE
                    "UNSUPPORTED_SCHEMA" -> RootScopeResult.Reason.UNSUPPORTED_SCHEMA
                    else -> RootScopeResult.Reason.READ_FAILED
                },
            )
        }
        val array = root.getJSONArray("assignments")
        val assignments = List(array.length()) { index ->
            val value = array.getJSONObject(index)
            ScopeAssignment(
                modulePackageName = value.getString("modulePackageName"),
                appPackageName = value.getString("appPackageName"),
                userId = value.getInt("userId"),
                moduleEnabled = value.getBoolean("moduleEnabled"),
                scopeEnabled = true,
            )
        }
        val states = root.getJSONArray("moduleStates")
        RootScopeResult.Success(
            assignments = assignments,
            moduleStates = List(states.length()) { index ->
                val value = states.getJSONObject(index)
                ScopeModuleState(
                    modulePackageName = value.getString("modulePackageName"),
                    userId = if (value.isNull("userId")) null else value.getInt("userId"),
                    enabled = value.getBoolean("enabled"),
                )
            },
        )
    } catch (_: Exception) {
        RootScopeResult.Failure(RootScopeResult.Reason.INVALID_RESPONSE)
    } }
}
