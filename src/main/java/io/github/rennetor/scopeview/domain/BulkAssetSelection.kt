/*
 * Records how each bulk update item got its asset, or why it did not.
 */
package io.github.rennetor.scopeview.domain

enum class BulkAssetSelection {
    AUTOMATIC_SINGLE,
    NEEDS_USER,
    SELECTED_BY_USER,
    SKIPPED,
}
