/*
 * Keeps a size-bounded, append-only text log in two files, current and previous. Each line is
 * written as UTF-8 plus one newline byte. When the next line would push the current file over
 * `maxFileBytes`, the current file is renamed over the previous one and writing starts afresh,
 * which keeps total disk use to about two file limits. `snapshot` returns the previous file
 * followed by the current one, in written order. All public methods are synchronized on the
 * instance, so appends, rotations and reads from one store never interleave.
 */
package io.github.rennetor.scopeview

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.nio.charset.StandardCharsets

internal class LogFileStore(
    private val directory: File,
    private val maxFileBytes: Int = 512 * 1024,
) {
    private val currentFile = File(directory, CURRENT_FILE_NAME)
    private val previousFile = File(directory, PREVIOUS_FILE_NAME)

    init {
        require(maxFileBytes > 0) { "maxFileBytes must be positive" }
        ensureDirectory()
    }

    @Synchronized
    fun append(line: String) {
        appendBatch(listOf(line))
    }

    @Synchronized
    fun appendBatch(lines: List<String>) {
        if (lines.isEmpty()) return

        ensureDirectory()
        ensureRegularFile(currentFile)
        ensureRegularFile(previousFile)
        // The size is read from disk once per batch and then tracked in memory line by line.
        var currentSize = if (currentFile.exists()) currentFile.length() else 0L
        var output: OutputStream? = null
        try {
            lines.forEach { line ->
                val encoded = line.toByteArray(StandardCharsets.UTF_8)
                val encodedSize = encoded.size + 1L
                // A single line too large for an empty file throws IllegalArgumentException. Lines
                // earlier in the batch are already buffered and get written when the stream
                // closes.
                require(encodedSize <= maxFileBytes.toLong()) {
                    "Log line exceeds maxFileBytes"
                }
                // The check is written as a subtraction to avoid overflow. With a 100-byte limit
                // and 95 bytes used, a 5-byte line (6 with newline) gives 95 > 94 and rotates. A
                // 4-byte line gives 95 > 95, which is false, so it is written and the file ends at
                // exactly 100.
                if (currentSize > maxFileBytes.toLong() - encodedSize) {
                    // Closing first pushes any buffered bytes into the file before it becomes the
                    // previous file.
                    output?.close()
                    output = null
                    rotate()
                    currentSize = 0L
                }

                if (output == null) {
                    val fileOutput = FileOutputStream(currentFile, true)
                    // Only multi-line batches are buffered; a single append writes straight to the
                    // file.
                    output = if (lines.size > 1) {
                        BufferedOutputStream(fileOutput, 32 * 1024)
                    } else {
                        fileOutput
                    }
                }

                val stream = output
                checkNotNull(stream)
                stream.write(encoded)
                stream.write(NEW_LINE_BYTE.toInt())
                currentSize += encodedSize
            }
        } finally {
            output?.close()
        }
    }

    @Synchronized
    fun snapshot(): String {
        ensureDirectory()
        ensureRegularFile(previousFile)
        ensureRegularFile(currentFile)
        return buildString {
            if (previousFile.exists()) append(previousFile.readText(StandardCharsets.UTF_8))
            if (currentFile.exists()) append(currentFile.readText(StandardCharsets.UTF_8))
        }
    }

    private fun rotate() {
        // How `renameTo` treats an existing target depends on the platform, so the old previous
        // file is removed first.
        if (previousFile.exists() && !previousFile.delete()) {
            throw IOException("Could not replace previous log file: ${previousFile.path}")
        }
        if (!currentFile.renameTo(previousFile)) {
            throw IOException("Could not rotate current log file: ${currentFile.path}")
        }
    }

    private fun ensureDirectory() {
        if (directory.exists()) {
            if (!directory.isDirectory) {
                throw IOException("Log path is not a directory: ${directory.path}")
            }
        } else if (!directory.mkdirs() && !directory.isDirectory) {
            throw IOException("Could not create log directory: ${directory.path}")
        }
    }

    private fun ensureRegularFile(file: File) {
        // A missing file is fine and is created on the first write. Any existing path that is not
        // a regular file makes appends and snapshots fail.
        if (!file.exists() || file.isFile) return
        throw IOException("Log path is not a regular file: ${file.path}")
    }

    private companion object {
        const val CURRENT_FILE_NAME = "current.log"
        const val PREVIOUS_FILE_NAME = "previous.log"
        val NEW_LINE_BYTE: Byte = 0x0A
    }
}
