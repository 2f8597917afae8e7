/*
 * Accumulates frame draw timings under a lock and hands out consistent totals, the maximum and an
 * integer average through snapshot.
 */
package io.github.rennetor.scopeview

import kotlin.math.max

internal class UiFrameStats {
    private var frames = 0L
    private var janky = 0L
    private var firstDraw = 0L
    private var unknownDeadlines = 0L
    private var droppedReports = 0L
    private var maxNs = 0L
    private var sumNs = 0L

    @Synchronized
    fun record(
        totalNs: Long,
        deadlineNs: Long,
        isFirstDraw: Boolean,
        dropped: Int,
    ): Long {
        droppedReports += dropped.coerceAtLeast(0)
        // A negative total still adds its dropped count, but it is not counted as a frame and
        // returns the unchanged frame count.
        if (totalNs < 0L) return frames
        frames += 1L
        sumNs += totalNs
        maxNs = max(maxNs, totalNs)
        if (isFirstDraw) firstDraw += 1L
        // A missing deadline is counted as unknown and is never judged janky, and first-draw
        // frames are never janky: a 20ms non-first frame against a 16ms deadline is janky.
        when {
            deadlineNs <= 0L -> unknownDeadlines += 1L
            !isFirstDraw && totalNs > deadlineNs -> janky += 1L
        }
        return frames
    }

    @Synchronized
    fun snapshot() = Snapshot(
        frames = frames,
        jankyFrames = janky,
        firstDrawFrames = firstDraw,
        unknownDeadlines = unknownDeadlines,
        droppedReports = droppedReports,
        maxNs = maxNs,
        averageNs = if (frames == 0L) 0L else sumNs / frames,
    )

    data class Snapshot(
        val frames: Long,
        val jankyFrames: Long,
        val firstDrawFrames: Long,
        val unknownDeadlines: Long,
        val droppedReports: Long,
        val maxNs: Long,
        val averageNs: Long,
    )
}
