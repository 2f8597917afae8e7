@file:JvmName("LogFormattingKt")

package io.github.rennetor.scopeview

/**
 * Because the function is inline, detail is only built when enabled is true.
 */
inline fun logIfEnabled(enabled: Boolean, detail: () -> String, emit: (String) -> Unit) {
    if (enabled) emit(detail())
}
