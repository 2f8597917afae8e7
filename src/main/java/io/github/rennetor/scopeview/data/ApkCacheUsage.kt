/*
 * Byte and file counts for removable and retained APK cache entries.
 */
package io.github.rennetor.scopeview.data

data class ApkCacheUsage(
    val removableBytes: Long,
    val removableCount: Int,
    val retainedBytes: Long,
    val retainedCount: Int,
    val failedCount: Int
)
