/*
 * Caches image bytes on disk, keyed by the SHA-256 hex digest of the URL, with limits on entry
 * size, age, total bytes and entry count. Both public methods synchronize on the instance and
 * swallow errors, so a failed read returns null and a failed write does nothing. A write goes to a
 * temp file that is moved into place, then the oldest entries are evicted until both budgets hold.
 */
package io.github.rennetor.scopeview.data

import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

class AvatarDiskCache(
    private val directory: File,
    private val maxBytes: Long = 8L * 1024L * 1024L,
    private val maxEntries: Int = 128,
    private val now: () -> Long = System::currentTimeMillis
) {
    @Synchronized
    fun read(url: String): ByteArray? = runCatching {
        val file = entry(url)
        if (!file.isFile) return null
        // An entry that is empty, oversized or older than seven days by modification time counts
        // as expired and is deleted.
        if (file.length() !in 1..MAX_ENTRY_BYTES || now() - file.lastModified() > MAX_AGE_MILLIS) {
            file.delete()
            return null
        }
        file.readBytes().takeIf { it.size in 1..MAX_ENTRY_BYTES }
    }.getOrNull()

    @Synchronized
    fun write(url: String, bytes: ByteArray) {
        if (bytes.isEmpty() || bytes.size > MAX_ENTRY_BYTES || bytes.size > maxBytes) return
        runCatching {
            // mkdirs returns false when the directory already exists, so isDirectory separates
            // that case from a real failure.
            if (!directory.mkdirs() && !directory.isDirectory) return
            val destination = entry(url)
            val temporary = File.createTempFile(destination.name.removeSuffix(".img"), ".tmp", directory)
            try {
                temporary.writeBytes(bytes)
                temporary.setLastModified(now())
                try {
                    Files.move(
                        temporary.toPath(),
                        destination.toPath(),
                        StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING
                    )
                } catch (_: AtomicMoveNotSupportedException) {
                    Files.move(
                        temporary.toPath(),
                        destination.toPath(),
                        StandardCopyOption.REPLACE_EXISTING
                    )
                }
            } finally {
                // After a successful move the temp path is gone, so this delete only removes
                // leftovers from a failed write.
                temporary.delete()
            }
            // Only names of 64 hex digits plus .img are counted, so temp and foreign files are
            // never evicted. Eviction goes oldest first: with 130 entries and maxEntries 128, the
            // two oldest are removed even when under maxBytes.
            val entries = directory.listFiles { file ->
                file.isFile && file.name.matches(OWNED_NAME)
            }.orEmpty().sortedBy(File::lastModified).toMutableList()
            var totalBytes = entries.sumOf(File::length)
            var remaining = entries.size
            for (file in entries) {
                if (totalBytes <= maxBytes && remaining <= maxEntries) break
                val length = file.length()
                if (file.delete()) {
                    totalBytes -= length
                    remaining -= 1
                }
            }
        }
    }

    private fun entry(url: String): File {
        val digest = MessageDigest.getInstance("SHA-256").digest(url.toByteArray(Charsets.UTF_8))
        return File(directory, digest.joinToString("") { "%02x".format(it) } + ".img")
    }

    companion object {
        const val MAX_ENTRY_BYTES = 512 * 1024
        val MAX_AGE_MILLIS = TimeUnit.DAYS.toMillis(7)
        private val OWNED_NAME = Regex("""[0-9a-f]{64}\.img""")
    }
}
