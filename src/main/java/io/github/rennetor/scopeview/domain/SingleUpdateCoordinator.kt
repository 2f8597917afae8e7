/*
 * Coordinates package updates under one monitor so that only one installation runs at a time.
 * tryStart and complete track the packages being prepared. withInstallation runs an install block
 * exclusively, and reserveExternal with finishExternal holds one slot for an install done outside
 * that block. Replacing selfPackage raises a flag that refuses new starts and reservations until
 * it is cleared. Blocked callers are woken by notifyAll whenever a slot or flag is released.
 */
package io.github.rennetor.scopeview.domain

class SingleUpdateCoordinator(private val selfPackage: String) {
    private val monitor = Object()
    private val active = linkedSetOf<String>()
    private var installing: String? = null
    private var external: String? = null
    private var replacingSelf = false
    private var closed = false
    val packages: Set<String> get() = synchronized(monitor) { active.toSet() }
    val hasActive: Boolean get() = synchronized(monitor) { active.isNotEmpty() }
    val selfReplacementStarted: Boolean get() = synchronized(monitor) { replacingSelf }

    fun tryStart(packageName: String): Boolean = synchronized(monitor) {
        if (closed || replacingSelf || packageName == external) return false
        // add returns false when the package is already active, so a duplicate start is refused.
        active.add(packageName)
    }

    fun complete(packageName: String, success: Boolean = false) {
        synchronized(monitor) {
            active.remove(packageName)
            // A successful self completion leaves replacingSelf set, so later tryStart calls keep
            // failing.
            if (packageName == selfPackage && !success) replacingSelf = false
            monitor.notifyAll()
        }
    }

    fun replacementFailed(packageName: String) = synchronized(monitor) {
        if (packageName == selfPackage) {
            replacingSelf = false
            monitor.notifyAll()
        }
    }

    fun <T> withInstallation(packageName: String, block: () -> T): T? {
        synchronized(monitor) {
            // Installing the app itself waits until no other package is still active.
            while (!closed && (
                installing != null ||
                external != null ||
                (packageName == selfPackage && active.any { it != selfPackage })
                )
            ) monitor.wait()
            // Closing while waiting returns null without running block.
            if (closed) return null
            installing = packageName
            if (packageName == selfPackage) replacingSelf = true
        }
        return try {
            block()
        } finally {
            // This runs even if block throws, but replacingSelf stays set here and is cleared only
            // by complete or replacementFailed.
            synchronized(monitor) {
                installing = null
                monitor.notifyAll()
            }
        }
    }

    fun reserveExternal(packageName: String): Boolean = synchronized(monitor) {
        if (closed || replacingSelf || installing != null || external != null || packageName in active) return false
        // Unlike withInstallation, this refuses at once instead of waiting for the other packages
        // to finish.
        if (packageName == selfPackage && active.any { it != selfPackage }) return false
        external = packageName
        if (packageName == selfPackage) replacingSelf = true
        true
    }

    fun finishExternal(packageName: String) = synchronized(monitor) {
        if (external == packageName) {
            external = null
            if (packageName == selfPackage) replacingSelf = false
            monitor.notifyAll()
        }
    }

    fun close() { synchronized(monitor) { closed = true; monitor.notifyAll() } }
}
