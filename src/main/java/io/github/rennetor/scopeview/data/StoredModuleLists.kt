/*
 * Pairs cached module lists with a revision number.
 */
package io.github.rennetor.scopeview.data

data class StoredModuleLists(
    val data: CachedModuleLists,
    val revision: Long
)
