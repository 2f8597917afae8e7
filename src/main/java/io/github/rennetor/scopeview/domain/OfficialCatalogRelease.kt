/*
 * One selected release: its tag, its assets and its source channel.
 */
package io.github.rennetor.scopeview.domain

data class OfficialCatalogRelease(
    val tag: String,
    val assets: List<ModuleAsset>,
    val channel: ReleaseChannel,
)
