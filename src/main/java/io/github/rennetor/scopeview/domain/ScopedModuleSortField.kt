/*
 * The fields the scoped module list can be sorted by.
 */
package io.github.rennetor.scopeview.domain

enum class ScopedModuleSortField {
    NAME,
    PACKAGE,
    ENABLED_PRIORITY,
}
