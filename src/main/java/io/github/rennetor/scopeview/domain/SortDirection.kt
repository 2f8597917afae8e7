/*
 * The order in which a list is sorted, ascending or descending.
 */
package io.github.rennetor.scopeview.domain

enum class SortDirection { ASCENDING, DESCENDING }
