/*
 * Pairs a Float value with a flag saying whether it was snapped.
 */
package emu.x360mobile.controller.shared

data class TouchLayoutSnapResult(
    val value: Float,
    val snapped: Boolean,
)
