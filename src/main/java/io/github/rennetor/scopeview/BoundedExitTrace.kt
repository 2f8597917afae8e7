package io.github.rennetor.scopeview

import java.io.IOException
import java.io.InputStream
import kotlin.text.Charsets

internal object BoundedExitTrace {
    data class Snapshot(val text: String, val truncated: Boolean)

    @Throws(IOException::class)
    fun read(input: InputStream, maxBytes: Int = 65536): Snapshot {
        require(maxBytes > 0)
        // One byte past the limit tells whether the input was truncated.
        val buffer = ByteArray(maxBytes + 1)
        var total = 0
        while (total < buffer.size) {
            val read = input.read(buffer, total, buffer.size - total)
            if (read < 0) break
            if (read == 0) {
                // A zero-length read is not end of stream; fall back to a single-byte read.
                val one = input.read()
                if (one < 0) break
                buffer[total++] = one.toByte()
            } else {
                total += read
            }
        }
        return Snapshot(
            text = String(buffer, 0, minOf(total, maxBytes), Charsets.UTF_8),
            truncated = total > maxBytes
        )
    }
}
