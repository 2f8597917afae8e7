/*
 * Wraps a module comparator with a tie-breaker: when it returns zero, modules are ordered by
 * package name instead.
 */
package io.github.rennetor.scopeview

import io.github.rennetor.scopeview.domain.InstalledModule

class ScanInstalledModulesThenByComparator(
    private val comparator: Comparator<in InstalledModule>,
) : Comparator<InstalledModule> {
    override fun compare(a: InstalledModule, b: InstalledModule): Int =
        comparator.compare(a, b)
            .takeIf { it != 0 }
            ?: compareValues(a.packageName, b.packageName)
}
