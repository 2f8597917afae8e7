/*
 * Synchronized gate for foreground refreshes: an automatic one starts only when no operation is
 * active and ten minutes have passed since the last finished, while beginOperation always counts
 * in.
 */
package io.github.rennetor.scopeview.domain

class ForegroundRefreshCooldown {
    private var lastCompletedAtMillis: Long? = null
    private var activeOperationCount = 0

    @Synchronized
    fun tryBeginAutomatic(nowMillis: Long): Boolean {
        if (activeOperationCount > 0) return false
        val lastCompleted = lastCompletedAtMillis
        if (lastCompleted != null && nowMillis - lastCompleted < COOLDOWN_MILLIS) return false
        activeOperationCount += 1
        return true
    }

    @Synchronized
    fun beginOperation() {
        activeOperationCount += 1
    }

    @Synchronized
    fun finishOperation(nowMillis: Long) {
        require(activeOperationCount > 0) { "No active operation to finish" }
        activeOperationCount -= 1
        // Only the last concurrent finish stamps time; finished at 0, an automatic try fails at
        // 599999 and succeeds at 600000.
        if (activeOperationCount == 0) lastCompletedAtMillis = nowMillis
    }

    private companion object {
        const val COOLDOWN_MILLIS = 10 * 60 * 1000L
    }
}
