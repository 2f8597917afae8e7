/*
 * Persists scope history as one JSON string under "relationships", encoded and decoded through
 * ScopeHistoryCodec.
 */
package io.github.rennetor.scopeview.data

import android.content.Context
import io.github.rennetor.scopeview.domain.ScopeAssignment

class ScopeHistoryStore(context: Context) {
    private val preferences =
        context.getSharedPreferences("scope_history", Context.MODE_PRIVATE)

    fun read(): List<ScopeAssignment> =
        ScopeHistoryCodec.decode(preferences.getString("relationships", null))

    fun save(assignments: List<ScopeAssignment>): Boolean {
        val encoded = ScopeHistoryCodec.encode(assignments)
        // An unchanged encoding skips the disk write and reports success; otherwise commit writes
        // synchronously and returns whether it stored the value.
        if (preferences.getString("relationships", null) == encoded) return true
        return preferences.edit().putString("relationships", encoded).commit()
    }
}
