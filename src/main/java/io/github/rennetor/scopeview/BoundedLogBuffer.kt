/*
 * Queues records under a lock, keeping room for preferred-priority records and letting
 * higher-priority arrivals evict lower-priority queued ones. Producers call offer, and consumers
 * take prefixes from the head with drain, which can be bounded by sequence. protectThrough pins
 * older records so that eviction skips them until they are drained, and the counters feed stats.
 */
package io.github.rennetor.scopeview

import java.util.LinkedList

/**
 * Fixed-capacity FIFO of records.
 *
 * Records below the preferred priority are rejected once the buffer reaches the reserved slots.
 * When the buffer is full, the lowest-priority record that is not protected is evicted to make
 * room for a higher-priority one.
 */
internal class BoundedLogBuffer<T>(
    private val capacity: Int,
    private val reservedSlots: Int,
    private val priorityOf: (T) -> Int,
    private val sequenceOf: (T) -> Long,
    private val preferredPriority: Int
) {
    init {
        require(capacity > 0) { "capacity must be positive" }
        // A reservedSlots equal to capacity means low-priority records are rejected even when the
        // buffer is empty.
        require(reservedSlots in 0..capacity) { "reservedSlots must be between zero and capacity" }
    }

    private val records = LinkedList<T>()

    private var acceptedCount = 0L
    /**
     * Counts both refused arrivals and evicted queued records, so one offer adds at most one.
     */
    private var droppedCount = 0L
    private var highWaterMark = 0
    /**
     * Null means nothing is protected; otherwise records with a sequence at or below this value
     * are never chosen for eviction.
     */
    private var protectedThroughSequence: Long? = null

    @Synchronized
    fun offer(record: T): Boolean {
        val incomingPriority = priorityOf(record)
        // Example: with capacity 10 and reservedSlots 2, once 8 records are queued a record below
        // preferredPriority is refused, so the last two slots go only to preferred or higher
        // records.
        if (incomingPriority < preferredPriority && records.size >= capacity - reservedSlots) {
            droppedCount++
            return false
        }

        if (records.size >= capacity) {
            var replacementIndex = -1
            // Starting from the incoming priority means only strictly lower-priority records
            // qualify, and the strict comparison picks the oldest among equal lowest priorities.
            var replacementPriority = incomingPriority
            for ((index, candidate) in records.withIndex()) {
                val protectedSequence = protectedThroughSequence
                if (protectedSequence != null && sequenceOf(candidate) <= protectedSequence) continue
                val priority = priorityOf(candidate)
                if (priority < replacementPriority) {
                    replacementPriority = priority
                    replacementIndex = index
                }
            }
            // Every unprotected record has priority at or above the incoming one, so the new
            // record is the one dropped.
            if (replacementIndex < 0) {
                droppedCount++
                return false
            }
            records.removeAt(replacementIndex)
            droppedCount++
        }
        records += record
        acceptedCount++
        highWaterMark = maxOf(highWaterMark, records.size)
        return true
    }

    @Synchronized
    fun drain(limit: Int, throughSequence: Long? = null): List<T> {
        require(limit > 0) { "limit must be positive" }
        // Counts a head prefix first and only then removes it with removeFirst, so the list is
        // never changed while the iterator is live.
        var drainCount = 0
        val iterator = records.iterator()
        while (iterator.hasNext() && drainCount < limit) {
            val record = iterator.next()
            // Stops at the first record past throughSequence even if later ones are lower:
            // sequences 3, 5, 9, 4 with throughSequence 6 return 3 and 5.
            if (throughSequence != null && sequenceOf(record) > throughSequence) break
            drainCount++
        }
        if (drainCount == 0) return emptyList()
        return List(drainCount) { records.removeFirst() }
    }

    /**
     * Looks only at the head record and returns false when the buffer is empty.
     */
    @Synchronized
    fun hasRecordAtOrBefore(sequence: Long): Boolean =
        records.firstOrNull()?.let { sequenceOf(it) <= sequence } == true

    @Synchronized
    fun protectThrough(sequence: Long?) {
        // Passing null lifts protection.
        protectedThroughSequence = sequence
    }

    @Synchronized
    fun isEmpty(): Boolean = records.isEmpty()

    @Synchronized
    fun stats(): Stats = Stats(
        queued = records.size,
        accepted = acceptedCount,
        dropped = droppedCount,
        highWaterMark = highWaterMark
    )

    data class Stats(
        val queued: Int,
        val accepted: Long,
        val dropped: Long,
        val highWaterMark: Int
    )
}
