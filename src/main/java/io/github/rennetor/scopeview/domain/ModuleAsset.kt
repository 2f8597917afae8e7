/*
 * A downloadable module file with its size, optional content type and optional fallback URL.
 */
package io.github.rennetor.scopeview.domain

data class ModuleAsset(
    val name: String,
    val downloadUrl: String,
    val sizeBytes: Long,
    val contentType: String?,
    val fallbackDownloadUrl: String? = null,
)
