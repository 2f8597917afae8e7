/*
 * Lists the states a single item can be in during a bulk update.
 */
package io.github.rennetor.scopeview.domain

enum class BulkUpdateItemStatus {
    PENDING,
    RUNNING,
    SUCCESS,
    SIMULATED,
    FAILED,
    SKIPPED,
    CANCELLED,
}
