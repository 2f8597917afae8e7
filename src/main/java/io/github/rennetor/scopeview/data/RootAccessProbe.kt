/*
 * Starts a process, drains its standard output and error on two pool threads, and reports whether
 * access was granted. The process must exit within 30 seconds with code 0 and print a line reading
 * "0". A timeout or any exception gives a denied result. suMissing is set only when the start
 * itself fails.
 */
package io.github.rennetor.scopeview.data

import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object RootAccessProbe {
  data class Result(
    val granted: Boolean,
    val suMissing: Boolean = false
  )

  fun request(): Boolean = requestResult().granted

  fun requestResult(
    processFactory: () -> Process = { ProcessBuilder("", "", "").start() }
  ): Result {
    val process = try {
      processFactory()
    } catch (error: Exception) {
      return Result(granted = false, suMissing = isMissingSu(error))
    }
    // Both streams are read at the same time, so a full pipe cannot block the process before
    // waitFor returns. Each keeps at most 4,096 characters.
    val readers = Executors.newFixedThreadPool(2)
    return try {
      val output = readers.submit<String> {
        process.inputStream.bufferedReader().use { it.readText().take(4_096) }
      }
      val diagnostics = readers.submit<String> {
        process.errorStream.bufferedReader().use { it.readText().take(4_096) }
      }
      val exited = process.waitFor(30, TimeUnit.SECONDS)
      val granted = if (!exited) {
        false
      } else {
        // The error text is not used; this only waits up to 2 seconds for that stream to close,
        // and a timeout throws into the catch.
        diagnostics.get(2, TimeUnit.SECONDS)
        if (process.exitValue() != 0) {
          false
        } else {
          // Granted only when some line of the standard output reads "0".
          output.get(2, TimeUnit.SECONDS)
            .lineSequence()
            .any { it.trim() == "0" }
        }
      }
      Result(granted = granted, suMissing = false)
    } catch (error: Exception) {
      Result(granted = false, suMissing = false)
    } finally {
      // Runs on every path and kills a process that is still running, for example after the
      // 30-second wait ran out.
      if (process.isAlive) process.destroyForcibly()
      readers.shutdownNow()
    }
  }
}

private val missingSuError = Regex("""\berror\s*=\s*2\b|\bENOENT\b""")

// Walks the cause chain looking for an IOException that reports a missing file.
fun isMissingSu(failure: Throwable): Boolean =
  generateSequence(failure) { it.cause }
    .filterIsInstance<IOException>()
    .any { missingSuError.containsMatchIn(it.message.orEmpty()) }
