package io.github.rennetor.scopeview.data

import io.github.rennetor.scopeview.domain.OfficialModuleCatalog

/**
 * An official catalog with where it came from (for example "LSP_MANAGER_REPO_CACHE"), when that
 * source was written, and whether its channel is a default rather than the manager's setting.
 */
data class OfficialCatalogSnapshot(
    val catalog: OfficialModuleCatalog,
    val source: String,
    val modifiedAtMillis: Long,
    val channelDefaulted: Boolean,
)
