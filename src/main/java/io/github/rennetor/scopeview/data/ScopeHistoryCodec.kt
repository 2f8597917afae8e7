/*
 * Converts scope assignments to and from a JSON array of objects with module, app and user keys.
 * Only these three fields are kept, so decoding sets both enabled flags to false. A null string
 * decodes to an empty list, and JSON that is malformed or missing a key throws JSONException from
 * org.json.
 */
package io.github.rennetor.scopeview.data

import io.github.rennetor.scopeview.domain.ScopeAssignment
import org.json.JSONArray
import org.json.JSONObject

object ScopeHistoryCodec {
    fun encode(assignments: List<ScopeAssignment>): String =
        JSONArray().apply {
            assignments.forEach { assignment ->
                put(
                    JSONObject()
                        .put("module", assignment.modulePackageName)
                        .put("app", assignment.appPackageName)
                        .put("user", assignment.userId)
                )
            }
        }.toString()

    fun decode(encoded: String?): List<ScopeAssignment> {
        if (encoded == null) return emptyList()
        val array = JSONArray(encoded)
        return List(array.length()) { index ->
            val entry = array.getJSONObject(index)
            ScopeAssignment(
                modulePackageName = entry.getString("module"),
                appPackageName = entry.getString("app"),
                userId = entry.getInt("user"),
                moduleEnabled = false,
                scopeEnabled = false,
            )
        }
    }
}
