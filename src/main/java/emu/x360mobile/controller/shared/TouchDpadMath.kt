/*
 * Converts a normalized d-pad touch offset into a direction bit mask, with a center deadzone and
 * diagonals allowed.
 */
package emu.x360mobile.controller.shared

import kotlin.math.abs
import kotlin.math.max

internal object TouchDpadMath {
    private const val CenterDeadzone = 0.16f
    private const val DiagonalThreshold = 0.48f

    // Returns a mask of 1 up, 2 down, 4 left, 8 right
    fun resolveMask(normalizedX: Float, normalizedY: Float): Int {
        val magnitude = max(abs(normalizedX), abs(normalizedY))
        if (magnitude < CenterDeadzone) {
            return 0
        }
        var mask = 0
        // An axis counts if it reaches 48% of the larger axis. For x 0.5 and y -0.4 the cutoff is
        // 0.24, giving right plus up; x 0.6 and y -0.2 give right only.
        val diagonalCutoff = magnitude * DiagonalThreshold
        if (abs(normalizedX) >= diagonalCutoff) {
            mask = mask or if (normalizedX < 0f) XInputButtons.DpadLeft else XInputButtons.DpadRight
        }
        if (abs(normalizedY) >= diagonalCutoff) {
            mask = mask or if (normalizedY < 0f) XInputButtons.DpadUp else XInputButtons.DpadDown
        }
        return mask
    }
}
