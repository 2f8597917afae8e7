/*
 * Keeps, per owner key, the APK files that owner holds; set replaces them, an empty set drops the
 * owner, and snapshot returns the union.
 */
package io.github.rennetor.scopeview.data

import java.io.File

/**
 * APK files still held by at least one owner.
 */
internal object ActiveApkFiles {
    private val owners = mutableMapOf<Any, Set<File>>()

    @Synchronized
    fun set(owner: Any, files: Set<File>) {
        if (files.isEmpty()) {
            owners.remove(owner)
        } else {
            owners[owner] = files.toSet()
        }
    }

    @Synchronized
    fun remove(owner: Any) {
        owners.remove(owner)
    }

    @Synchronized
    fun snapshot(): Set<File> =
        owners.values.flatMapTo(mutableSetOf()) { it }
}
