/*
 * Holds one touch control's placement, size and behavior settings as an immutable value, plus a
 * hit test against its landscape geometry.
 */
package emu.x360mobile.controller.shared

import kotlin.math.abs

/**
 * contains reads only centerX, centerY, width, height and round; the portrait fields and other
 * settings are carried but not used there.
 */
data class TouchControl(
    val id: String,
    val label: String,
    val kind: TouchControlKind,
    val centerX: Float,
    val centerY: Float,
    val width: Float,
    val height: Float,
    val buttonMask: Int = 0,
    val round: Boolean = true,
    val controlType: String = "",
    val action: String = "none",
    val labelUsesDefault: Boolean = true,
    val labelHidden: Boolean = false,
    val portraitCenterX: Float? = null,
    val portraitCenterY: Float? = null,
    val portraitWidth: Float? = null,
    val portraitHeight: Float? = null,
    val deadzone: Float = 0f,
    val activationRadius: Float = 0f,
    val visualOpacity: Float = 1f,
    val tintStyle: String = "auto",
    val holdWhileCaptured: Boolean = false,
    val enablesRelativeLook: Boolean = false,
    val dragOutput: String = "none",
    val analogTuning: TouchAnalogTuning = TouchAnalogTuning(),
    val relativeLookScale: Float = 1f,
    val heldLookScale: Float = 1f,
    val heldMoveScale: Float = 1f,
    val moveWithDpadRing: Boolean = false,
    val secondaryBehavior: TouchSecondaryBehavior = TouchSecondaryBehavior(),
    val capturePriority: Int = 0,
    val mappedLeftTrigger: Int = 0,
    val mappedRightTrigger: Int = 0,
) {
    // Hit test in coordinates normalized to the half-size: ellipse when round, rectangle otherwise.
    fun contains(x: Float, y: Float): Boolean {
        // Dividing by the half-width maps the control's edge to 1: center 100, width 40, x 110
        // gives dx 0.5.
        val dx = (x - centerX) / (width / 2f)
        val dy = (y - centerY) / (height / 2f)
        // At dx 0.8 and dy 0.8 the round test fails (1.28) but the rectangle test passes; with
        // zero width or height every point misses.
        return if (round) dx * dx + dy * dy <= 1f else abs(dx) <= 1f && abs(dy) <= 1f
    }
}
