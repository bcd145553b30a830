/*
 * Rejects repeated or too-old sequence numbers with a 64-slot sliding window. maximum is the
 * highest accepted number, and bit d of bitmap marks maximum minus d as seen. mayAccept only
 * checks, while accept checks and records.
 */
package emu.x360mobile.controller.shared

class RemoteReplayWindow {
    private var maximum = 0L
    private var bitmap = 0L

    @Synchronized
    fun mayAccept(sequence: Long): Boolean {
        if (sequence <= 0L) return false
        if (maximum == 0L || sequence > maximum) return true
        val distance = maximum - sequence
        if (distance >= 64L) return false
        return bitmap and (1L shl distance.toInt()) == 0L
    }

    @Synchronized
    fun accept(sequence: Long): Boolean {
        if (sequence <= 0L) return false
        if (maximum == 0L) {
            maximum = sequence
            bitmap = 1L
            return true
        }
        if (sequence > maximum) {
            val advance = sequence - maximum
            // Shifts the old marks up by the advance. For example, maximum 10 with bits 0 and 2
            // set, followed by 12, gives bits 0, 2 and 4. A jump of 64 or more clears all history.
            bitmap = if (advance < 64L) (bitmap shl advance.toInt()) or 1L else 1L
            maximum = sequence
            return true
        }
        val distance = maximum - sequence
        if (distance >= 64L) return false
        val mask = 1L shl distance.toInt()
        if (bitmap and mask != 0L) return false
        bitmap = bitmap or mask
        return true
    }
}
