/*
 * Keeps at most one self-update checkpoint, stored as the string from checkpoint.encode() and read
 * back through SelfUpdateCheckpoint.decode. read returns null when none is stored. save and clear
 * use synchronous commit and throw IOException when the write is not stored, so a caller never
 * continues believing a change persisted when it did not.
 */
package io.github.rennetor.scopeview.data

import android.content.Context
import io.github.rennetor.scopeview.domain.SelfUpdateCheckpoint
import java.io.IOException

class SelfUpdateStore(context: Context) {
    private val preferences = context.getSharedPreferences("self_update", Context.MODE_PRIVATE)

    fun read(): SelfUpdateCheckpoint? = preferences.getString("checkpoint", null)?.let(
        SelfUpdateCheckpoint.Companion::decode,
    )

    fun save(checkpoint: SelfUpdateCheckpoint) {
        if (!preferences.edit().putString("checkpoint", checkpoint.encode()).commit()) {
            throw IOException("Could not save self-update checkpoint")
        }
    }

    fun clear() {
        if (!preferences.edit().remove("checkpoint").commit()) {
            throw IOException("Could not clear self-update checkpoint")
        }
    }
}
