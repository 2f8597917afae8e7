/*
 * Chooses whether discovery entries keep default order or sort by stars.
 */
package io.github.rennetor.scopeview.domain

enum class DiscoverySortOrder {
    DEFAULT,
    STARS,
}
