@file:JvmName("RootAccessProbeKt")

package io.github.rennetor.scopeview.data

import java.io.IOException

private val missingSuError = Regex("""\berror\s*=\s*2\b|\bENOENT\b""")

// Walks the cause chain looking for an IOException that reports a missing file.
fun isMissingSu(failure: Throwable): Boolean =
  generateSequence(failure) { it.cause }
    .filterIsInstance<IOException>()
    .any { missingSuError.containsMatchIn(it.message.orEmpty()) }
