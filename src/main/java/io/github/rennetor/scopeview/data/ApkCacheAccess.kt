package io.github.rennetor.scopeview.data

import java.util.concurrent.locks.ReentrantReadWriteLock

/**
 * Shared access to the APK cache. Uses may run together; cleanup runs only when it can take the
 * write lock at once.
 */
internal object ApkCacheAccess {
    private val lock = ReentrantReadWriteLock()

    fun <T> withUse(block: () -> T): T {
        val lock = this.lock.readLock()
        // Blocks while a cleanup holds the write lock. Many uses may hold it together.
        lock.lock()
        try {
            return block()
        } finally {
            lock.unlock()
        }
    }

    /** Runs [block] under the write lock, or returns null if the lock is not free. */
    fun <T> tryCleanup(block: () -> T): T? {
        val lock = this.lock.writeLock()
        // Does not wait for uses to finish. Null means a use was active.
        if (!lock.tryLock()) return null
        try {
            return block()
        } finally {
            lock.unlock()
        }
    }
}
