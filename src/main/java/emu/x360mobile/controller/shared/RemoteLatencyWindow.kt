/*
 * Keeps the latest round-trip times, converted to milliseconds, in a bounded queue and reports
 * their 95th percentile. Both methods lock on the same instance.
 */
package emu.x360mobile.controller.shared

import kotlin.collections.ArrayDeque
import kotlin.math.ceil

class RemoteLatencyWindow(
    private val capacity: Int = 120,
) {
    private val samples = ArrayDeque<Double>()

    @Synchronized
    fun addRoundTripNanos(value: Long) {
        if (value <= 0L) return
        samples.addLast(value / 1_000_000.0)
        // A capacity below 1 is treated as 1, so the newest sample is always kept.
        while (samples.size > capacity.coerceAtLeast(1)) {
            samples.removeFirst()
        }
    }

    fun p95Milliseconds(): Double? = synchronized(this) {
        if (samples.isEmpty()) return null
        val sorted = samples.sorted()
        // Nearest-rank percentile: with 10 samples, ceil(9.5) gives rank 10, which is the largest
        // value.
        val rank = ceil(sorted.size * 0.95).toInt().coerceIn(1, sorted.size)
        sorted[rank - 1]
    }
}
