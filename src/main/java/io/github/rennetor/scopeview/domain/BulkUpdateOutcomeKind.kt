/*
 * Names the three results a bulk update outcome can report.
 */
package io.github.rennetor.scopeview.domain

enum class BulkUpdateOutcomeKind {
    SUCCESS,
    SIMULATED,
    FAILED,
}
