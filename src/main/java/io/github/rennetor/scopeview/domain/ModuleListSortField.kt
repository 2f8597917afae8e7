/*
 * The keys by which ListSorting.modules can order installed modules.
 */
package io.github.rennetor.scopeview.domain

enum class ModuleListSortField {
    NAME,
    PACKAGE,
    SCOPE_APP_COUNT,
    UPDATE_PRIORITY,
}
