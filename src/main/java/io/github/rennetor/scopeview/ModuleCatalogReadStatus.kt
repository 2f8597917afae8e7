/*
 * Lifecycle states for reading the module catalog, from unread to outcome.
 */
package io.github.rennetor.scopeview

internal enum class ModuleCatalogReadStatus {
    NEVER_READ,
    READING,
    SUCCESS,
    FAILED,
}
