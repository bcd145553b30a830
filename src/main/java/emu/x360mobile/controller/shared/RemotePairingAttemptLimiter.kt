/*
 * Rate-limits pairing attempts with sliding windows: one global queue of timestamps plus one queue
 * per identity string. Each allow call first drops timestamps at or before nowMs minus windowMs.
 * It then admits and records the attempt only if both queues are under their limits.
 */
package emu.x360mobile.controller.shared

import kotlin.collections.ArrayDeque

class RemotePairingAttemptLimiter(
    private val maximumPerIdentity: Int = 3,
    private val maximumGlobal: Int = 8,
    private val windowMs: Long = 60_000L,
) {
    private val globalAttempts = ArrayDeque<Long>()
    private val identityAttempts = HashMap<String, ArrayDeque<Long>>()

    init {
        require(maximumPerIdentity > 0)
        require(maximumGlobal > 0)
        require(windowMs > 0L)
    }

    @Synchronized
    fun allow(identity: String, nowMs: Long = System.currentTimeMillis()): Boolean {
        val oldestAllowed = nowMs - windowMs
        while (globalAttempts.firstOrNull()?.let { it <= oldestAllowed } == true) {
            globalAttempts.removeFirst()
        }

        val identityDeque = identityAttempts.getOrPut(identity) { ArrayDeque() }
        while (identityDeque.firstOrNull()?.let { it <= oldestAllowed } == true) {
            identityDeque.removeFirst()
        }
        // Removes the empty queues of other identities so the map does not keep growing; the
        // caller's own queue stays because it is used just below.
        identityAttempts.entries.removeAll { it.value.isEmpty() && it.key != identity }

        // A rejected attempt is not recorded, so it does not lengthen the wait.
        if (globalAttempts.size >= maximumGlobal || identityDeque.size >= maximumPerIdentity) {
            return false
        }

        globalAttempts.addLast(nowMs)
        identityDeque.addLast(nowMs)
        return true
    }
}
