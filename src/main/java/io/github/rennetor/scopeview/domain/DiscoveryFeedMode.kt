/*
 * Selects which set of discovery entries a feed shows.
 */
package io.github.rennetor.scopeview.domain

enum class DiscoveryFeedMode {
    RECENT,
    NEW,
    UNSEEN,
    BOOKMARKS,
}
