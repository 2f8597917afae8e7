/*
 * Orders installed modules by label alone, using the supplied string comparator; equal labels
 * compare as zero.
 */
package io.github.rennetor.scopeview

import io.github.rennetor.scopeview.domain.InstalledModule

class ScanInstalledModulesLabelComparator(
    private val comparator: Comparator<in String>,
) : Comparator<InstalledModule> {
    override fun compare(a: InstalledModule, b: InstalledModule): Int =
        comparator.compare(a.label, b.label)
}
