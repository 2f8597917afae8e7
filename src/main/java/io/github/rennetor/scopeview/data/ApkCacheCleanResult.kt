/*
 * Outcome of an APK cache cleanup, with removed and failed counts.
 */
package io.github.rennetor.scopeview.data

data class ApkCacheCleanResult(
    val removedBytes: Long,
    val removedCount: Int,
    val failedCount: Int,
    val busy: Boolean,
    val usage: ApkCacheUsage?
)
