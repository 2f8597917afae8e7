/*
 * Exposes an AtomicBoolean as a function returning its current value each call.
 */
package io.github.rennetor.scopeview

import java.util.concurrent.atomic.AtomicBoolean

internal class SelectedBulkPlanSummaryGetter(
    private val flag: AtomicBoolean,
) : () -> Boolean {
    override fun invoke(): Boolean = flag.get()
}
