/*
 * Exports and imports configuration as a text body, with ConfigBackupCodec doing the encoding.
 * Export reads every preference file named by the codec, and import writes the restored values
 * back. Import then returns the discovery fields the codec extracted, so the caller can apply
 * them.
 */
package io.github.rennetor.scopeview.data

import android.content.Context

object ConfigBackupStore {
    /**
     * Collects the restore outcome: how many preference files were restored, plus the bookmark,
     * channel override and blocked-package values taken from the backup.
     */
    data class ImportResult(
        val restoredPreferences: Int,
        val savedPackages: Set<String>?,
        val channelOverride: String?,
        val hasChannelOverride: Boolean,
        val blockedPackages: Set<String>? = null,
    )
    /**
     * Builds a map from each codec-listed preference name to that file's current entries, then
     * hands the whole map to the codec.
     */
    fun export(context: Context): String {
        val values = ConfigBackupCodec.preferenceNames.associateWith { name ->
            context.getSharedPreferences(name, Context.MODE_PRIVATE).all
        }
        return ConfigBackupCodec.export(values)
    }

    fun import(context: Context, body: String): ImportResult {
        // The codec parses the body and calls this block with a preference name and the values to
        // write into that file.
        val restored = ConfigBackupCodec.restore(body) { name, values ->
            val editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit()
            // Only Boolean, Int, String and set values are written. A set keeps just its String
            // elements, so a set holding 1 and "a" is stored as {"a"}.
            values.forEach { (key, value) ->
                when (value) {
                    is Boolean -> editor.putBoolean(key, value)
                    is Int -> editor.putInt(key, value)
                    is String -> editor.putString(key, value)
                    is Set<*> -> editor.putStringSet(key, value.filterIsInstance<String>().toSet())
                }
            }
            // commit writes synchronously, so the values are persisted before the block returns.
            editor.commit()
        }
        return ImportResult(
            restoredPreferences = restored.preferences.size,
            savedPackages = restored.savedPackages,
            channelOverride = restored.channelOverride,
            hasChannelOverride = restored.hasChannelOverride,
            blockedPackages = restored.blockedPackages,
        )
    }
}
