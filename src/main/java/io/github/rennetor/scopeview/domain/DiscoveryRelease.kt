/*
 * One release in discovery, with notes as HTML and as summary, and assets empty by default.
 */
package io.github.rennetor.scopeview.domain

data class DiscoveryRelease(
    val tag: String,
    val title: String,
    val publishedAtMillis: Long,
    val channel: ReleaseChannel,
    val notesHtml: String,
    val notesSummary: String,
    val assets: List<ModuleAsset> = emptyList(),
)
