/*
 * The module list's chosen sort field and direction, defaulting to enabled-priority ascending.
 */
package io.github.rennetor.scopeview.domain

data class ScopedModuleListSort(
    val field: ScopedModuleSortField = ScopedModuleSortField.ENABLED_PRIORITY,
    val direction: SortDirection = SortDirection.ASCENDING,
)
