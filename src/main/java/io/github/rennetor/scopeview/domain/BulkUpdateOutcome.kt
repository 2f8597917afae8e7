/*
 * Carries the result kind of one bulk update item, and the companion factories attach a reason
 * only to failures.
 */
package io.github.rennetor.scopeview.domain

data class BulkUpdateOutcome(
    val kind: BulkUpdateOutcomeKind,
    val reason: String? = null,
) {
    companion object {
        fun success() = BulkUpdateOutcome(BulkUpdateOutcomeKind.SUCCESS)
        fun simulated() = BulkUpdateOutcome(BulkUpdateOutcomeKind.SIMULATED)
        fun failed(reason: String) = BulkUpdateOutcome(BulkUpdateOutcomeKind.FAILED, reason)
    }
}
