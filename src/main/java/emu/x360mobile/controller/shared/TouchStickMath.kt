/*
 * Converts a pointer's offset from a control's center into a stick vector within the unit circle.
 */
package emu.x360mobile.controller.shared

import kotlin.math.max
import kotlin.math.sqrt

object TouchStickMath {
    fun normalized(control: TouchControl, pointer: TouchPointer): Pair<Float, Float> {
        // The half-size divisor is floored so a zero-size control can't divide by zero.
        var dx = (pointer.x - control.centerX) / max(control.width / 2f, 0.0001f)
        var dy = (pointer.y - control.centerY) / max(control.height / 2f, 0.0001f)
        val length = sqrt(dx * dx + dy * dy)
        if (length > 1f) {
            dx /= length
            dy /= length
        }
        // Y is negated, so a pointer above center yields a positive y.
        return dx to -dy
    }
}
