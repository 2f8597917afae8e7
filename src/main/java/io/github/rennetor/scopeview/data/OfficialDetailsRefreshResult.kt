package io.github.rennetor.scopeview.data

import io.github.rennetor.scopeview.domain.OfficialModuleCatalog

/**
 * The catalog with every fetched module's entry replaced, and how many detail fetches succeeded
 * and failed.
 */
data class OfficialDetailsRefreshResult(
    val catalog: OfficialModuleCatalog,
    val succeeded: Int,
    val failed: Int,
)
