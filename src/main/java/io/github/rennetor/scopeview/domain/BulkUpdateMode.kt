/*
 * Distinguishes a real bulk update from a dry run.
 */
package io.github.rennetor.scopeview.domain

enum class BulkUpdateMode {
    REAL,
    DRY_RUN,
}
