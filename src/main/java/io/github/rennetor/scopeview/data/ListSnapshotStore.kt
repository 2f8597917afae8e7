/*
 * Stores the merged module lists as one JSON snapshot in an AtomicFile, with a revision number
 * that rises on each write. Each write also publishes its revision to SharedPreferences, so
 * registered listeners see changes. Every file access runs under FILE_IO_LOCK, which all instances
 * share. write reads the current snapshot, merges the update, picks a revision above both the
 * file's and the preferences' values, commits the file and then the preference. A snapshot that is
 * unreadable, has a bad revision or cannot be decoded is read as no snapshot.
 */
package io.github.rennetor.scopeview.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Process
import android.util.AtomicFile
import io.github.rennetor.scopeview.AppLog
import io.github.rennetor.scopeview.domain.InstalledModule
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import org.json.JSONObject

class ListSnapshotStore internal constructor(context: Context) {
    private val appContext = context.applicationContext
    private val cacheFile = AtomicFile(File(appContext.filesDir, CACHE_FILE_NAME))
    private val preferences: SharedPreferences = appContext.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE,
    )
    /**
     * Integer division of the uid by PER_USER_RANGE. For example, uid 1010123 gives 10. The result
     * is passed to the codec on both encode and decode.
     */
    private val userId = Process.myUid() / PER_USER_RANGE
    /**
     * Remembers the last revision whose decode failed, so each bad revision is logged once. It is
     * only touched under the lock.
     */
    private var lastRejectedRevision: Long? = null

    /**
     * The highest revision this instance has read or written. It is volatile because the revision
     * getter reads it without the lock.
     */
    @Volatile
    private var observedRevision = 0L

    /**
     * Negative preference values are treated as 0. Taking the maximum keeps the revision from
     * going backwards when the preference lags behind or is lost.
     */
    val revision: Long
        get() = maxOf(preferences.getLong(REVISION_KEY, 0L).coerceAtLeast(0L), observedRevision)

    fun read(): StoredModuleLists? = synchronized(FILE_IO_LOCK) { readLocked() }

    fun write(update: CachedModuleLists): StoredModuleLists = synchronized(FILE_IO_LOCK) {
        val current = readLocked()
        val next = current?.data?.merge(update) ?: update
        // For example, file revision 5 and preference revision 7 give 8. A revision of
        // Long.MAX_VALUE cannot be raised, so the write fails.
        val nextRevision = maxOf(current?.revision ?: 0L, revision)
            .takeIf { it < Long.MAX_VALUE }
            ?.plus(1L)
            ?: throw IOException("List snapshot revision is exhausted")
        // The codec's output is parsed again only so the revision can be added as a field.
        val payload = JSONObject(CachedModuleListsCodec.encode(next, userId))
            .put(REVISION_KEY, nextRevision)
            .toString()
        val bytes = payload.toByteArray(Charsets.UTF_8)
        // The size limit is the one readLocked enforces, so a snapshot that gets written can
        // always be read back.
        if (bytes.size > MAX_CACHE_BYTES) throw IOException("List snapshot exceeds the supported size")

        val output = try {
            cacheFile.startWrite()
        } catch (error: Exception) {
            throw error.asIoException("Could not start list snapshot write")
        }
        try {
            output.write(bytes)
            output.flush()
            cacheFile.finishWrite(output)
        } catch (error: Exception) {
            // Discards the partial write, so the previous snapshot stays readable.
            cacheFile.failWrite(output)
            throw error.asIoException("Could not commit list snapshot")
        }
        // Set before the preference commit. If the commit fails, revision still reports the number
        // already in the file.
        observedRevision = nextRevision
        // commit() is synchronous, so listeners get the new revision before write returns.
        if (!preferences.edit().putLong(REVISION_KEY, nextRevision).commit()) {
            throw IOException("Could not publish list snapshot revision")
        }
        StoredModuleLists(next, nextRevision)
    }

    fun observeModule(
        packageName: String,
        module: InstalledModule?,
        atMillis: Long,
        fallback: CachedModuleLists,
    ): StoredModuleLists = synchronized(FILE_IO_LOCK) {
        // Reading, changing and writing all happen in one lock hold, so no other write can come
        // between them. JVM monitors are reentrant, so write can take the same lock again. If no
        // readable snapshot exists, fallback is used as the base data.
        write(observeCachedModule(readLocked()?.data, fallback, packageName, module, atMillis))
    }

    fun registerListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        preferences.registerOnSharedPreferenceChangeListener(listener)
    }

    fun unregisterListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        preferences.unregisterOnSharedPreferenceChangeListener(listener)
    }

    private fun readLocked(): StoredModuleLists? {
        val primary = cacheFile.baseFile
        // Checks the ".bak" file as well, because AtomicFile may read that backup instead of the
        // base file.
        val backup = File("${primary.path}.bak")
        if (!primary.exists() && !backup.exists()) return null
        // Checks the size of both files before reading, and readBounded checks again while
        // reading.
        if (primary.length() > MAX_CACHE_BYTES || backup.length() > MAX_CACHE_BYTES) {
            throw IOException("List snapshot exceeds the supported size")
        }
        val bytes = cacheFile.openRead().use { it.readBounded() }
        val objectValue = try {
            JSONObject(bytes.toString(Charsets.UTF_8))
        } catch (_: Exception) {
            return null
        }
        // The revision must be a whole positive number. Otherwise the snapshot is ignored.
        val revision = objectValue.exactLong(REVISION_KEY)?.takeIf { it > 0L }
            ?: return null
        val data = try {
            CachedModuleListsCodec.decodeObject(objectValue, userId)
        } catch (error: Exception) {
            if (lastRejectedRevision != revision) {
                lastRejectedRevision = revision
                AppLog.w(
                    event = "list_cache_rejected",
                    message = "revision=$revision reason=${AppLog.sanitize(error.message.orEmpty(), 140)}",
                )
            }
            return null
        }
        // A successful decode resets the log throttle and raises observedRevision, so later writes
        // go past this revision.
        lastRejectedRevision = null
        observedRevision = maxOf(observedRevision, revision)
        return StoredModuleLists(data, revision)
    }

    /**
     * Stops as soon as more than MAX_CACHE_BYTES bytes have been read, even if the file grew after
     * its length was checked.
     */
    private fun InputStream.readBounded(): ByteArray {
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        var total = 0
        val out = ByteArrayOutputStream()
        while (true) {
            val read = read(buffer)
            if (read < 0) break
            total += read
            if (total > MAX_CACHE_BYTES) throw IOException("List snapshot exceeds the supported size")
            out.write(buffer, 0, read)
        }
        return out.toByteArray()
    }

    /**
     * Passes IOExceptions through unchanged and wraps anything else, so callers only see
     * IOException.
     */
    private fun Exception.asIoException(message: String): IOException = this as? IOException
        ?: IOException(message, this)

    /**
     * A JSON number may come back as Int, Long or Double. A Double is accepted only if it is
     * finite and whole and below 2^63. For example, 3.0 gives 3, while 3.5 and NaN give null.
     */
    private fun JSONObject.exactLong(key: String): Long? = when (val raw = opt(key)) {
        is Int -> raw.toLong()
        is Long -> raw
        is Double -> raw.takeIf { it.isFinite() && it % 1.0 == 0.0 && it < Long.MAX_VALUE.toDouble() }
            ?.toLong()
        else -> null
    }

    companion object {
        private const val PREFERENCES_NAME = "list_snapshot_preferences"
        private const val CACHE_FILE_NAME = "list-snapshot.json"
        /**
         * Used both as the JSON field and as the preference key that listeners watch.
         */
        const val REVISION_KEY = "revision"
        private const val PER_USER_RANGE = 100_000
        private const val MAX_CACHE_BYTES = 32 * 1024 * 1024
        private val FILE_IO_LOCK = Any()
    }
}
