/*
 * Pairs a sort field with a direction, defaulting to ascending by name.
 */
package io.github.rennetor.scopeview.domain

data class AppListSort(
    val field: AppListSortField = AppListSortField.NAME,
    val direction: SortDirection = SortDirection.ASCENDING,
)
