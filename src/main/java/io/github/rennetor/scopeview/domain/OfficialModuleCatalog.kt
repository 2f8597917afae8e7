/*
 * Maps keys to catalog entries, with the preferred channel defaulting to STABLE.
 */
package io.github.rennetor.scopeview.domain

data class OfficialModuleCatalog(
    val entries: Map<String, OfficialCatalogEntry>,
    val preferredChannel: ReleaseChannel = ReleaseChannel.STABLE,
)
