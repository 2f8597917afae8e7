/*
 * The chosen module list sort, which defaults to update priority, ascending.
 */
package io.github.rennetor.scopeview.domain

data class ModuleListSort(
    val field: ModuleListSortField = ModuleListSortField.UPDATE_PRIORITY,
    val direction: SortDirection = SortDirection.ASCENDING,
)
