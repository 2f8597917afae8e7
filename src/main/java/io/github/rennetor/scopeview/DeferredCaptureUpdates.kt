package io.github.rennetor.scopeview

/**
 * Preserves only the latest value emitted while a capture-scoped operation is active.
 *
 * Capture operations may nest; the latest deferred value is handed back once the last active
 * operation ends.
 */
internal class DeferredCaptureUpdates<T> {
    private var activeCaptureCount = 0
    private var pendingValue: T? = null
    /**
     * This is tracked apart from pendingValue because a deferred value may itself be null.
     */
    private var hasPendingValue = false

    val isActive: Boolean
        get() = activeCaptureCount > 0

    fun begin() {
        activeCaptureCount += 1
    }

    fun defer(value: T): Boolean {
        // Outside a capture nothing is held, and false tells the caller so.
        if (!isActive) return false
        pendingValue = value
        hasPendingValue = true
        return true
    }

    /** Ends one capture-scoped operation and returns the latest deferred value at the final boundary. */
    fun end(): T? {
        // An unbalanced end is ignored, so the count never drops below zero.
        if (!isActive) return null
        activeCaptureCount -= 1
        // For example, begin, begin, defer(a), end returns null; the next end returns a.
        if (isActive || !hasPendingValue) return null
        val value = pendingValue
        clearPending()
        return value
    }

    fun reset() {
        // Clears the count and discards any pending value without returning it.
        activeCaptureCount = 0
        clearPending()
    }

    private fun clearPending() {
        pendingValue = null
        hasPendingValue = false
    }
}
