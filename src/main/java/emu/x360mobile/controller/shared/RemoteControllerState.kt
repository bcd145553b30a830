/*
 * Holds one snapshot of controller input, tagged with a sequence number and a nanosecond
 * timestamp. normalized() clamps raw values into the ranges the fields use on the wire, and
 * neutral() builds a snapshot with nothing pressed.
 */
package emu.x360mobile.controller.shared

/**
 * Values are stored exactly as given and only normalized() bounds them: a trigger of 300 becomes
 * 255, a stick of 40000 becomes 32767, and a sequence of -5 becomes 0.
 */
data class RemoteControllerState(
    val sequence: Long,
    val timestampNanos: Long,
    val buttons: Int,
    val leftTrigger: Int,
    val rightTrigger: Int,
    val thumbLX: Int,
    val thumbLY: Int,
    val thumbRX: Int,
    val thumbRY: Int,
    val hostMenuRequested: Boolean = false,
) {
    // Clamps every field to its wire range: 16-bit buttons, byte triggers, signed 16-bit sticks.
    fun normalized(): RemoteControllerState = copy(
        sequence = sequence.coerceAtLeast(0),
        buttons = buttons and 0xffff,
        leftTrigger = leftTrigger.coerceIn(0, 255),
        rightTrigger = rightTrigger.coerceIn(0, 255),
        thumbLX = thumbLX.coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()),
        thumbLY = thumbLY.coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()),
        thumbRX = thumbRX.coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()),
        thumbRY = thumbRY.coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()),
    )

    companion object {
        // All buttons, triggers and sticks are zero and hostMenuRequested keeps its false default.
        // The default timestamp is read from System.nanoTime() on each call.
        fun neutral(sequence: Long, timestampNanos: Long = System.nanoTime()): RemoteControllerState = RemoteControllerState(
            sequence = sequence,
            timestampNanos = timestampNanos,
            buttons = 0,
            leftTrigger = 0,
            rightTrigger = 0,
            thumbLX = 0,
            thumbLY = 0,
            thumbRX = 0,
            thumbRY = 0,
        )
    }
}
