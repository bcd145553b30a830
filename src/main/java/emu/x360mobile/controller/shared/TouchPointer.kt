/*
 * Tracks one touch: its bound control, position, pressure, role, optional button mask and axis
 * output. The anchor and previous positions start at the initial touch point.
 */
package emu.x360mobile.controller.shared

data class TouchPointer(
    val id: Int,
    val controlId: String,
    val x: Float,
    val y: Float,
    val pressure: Float,
    val buttonMaskOverride: Int? = null,
    val role: TouchPointerRole = TouchPointerRole.Control,
    val anchorX: Float = x,
    val anchorY: Float = y,
    val previousX: Float = x,
    val previousY: Float = y,
    val axisX: Float = 0f,
    val axisY: Float = 0f,
)
