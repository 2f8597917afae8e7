/*
 * Lists the keys an app list can be sorted by, including module counts.
 */
package io.github.rennetor.scopeview.domain

enum class AppListSortField {
    NAME,
    PACKAGE,
    MODULE_COUNT,
    ENABLED_MODULE_COUNT,
}
