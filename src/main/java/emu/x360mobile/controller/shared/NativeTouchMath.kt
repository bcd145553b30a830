package emu.x360mobile.controller.shared

import kotlin.math.min

/**
 * Maps touch positions to joystick/look axes.
 *
 * Movement is anchor-relative: the axis follows the finger drag direction from where the
 * gesture started, scaled by a fraction of the smaller viewport side and clamped to unit length.
 */
object NativeTouchMath {
    // Fraction of the smaller viewport side that counts as full stick deflection.
    private const val MovementRadiusFraction = 0.14f

    // Scale applied to relative look deltas, normalised by the smaller viewport side.
    private const val RelativeLookScale = 24f

    /**
     * Sides are floored at 1 so a zero or negative viewport never gives a zero radius. For
     * example, 1080x1920 gives 1080 * 0.14 = 151.2.
     */
    fun movementRadius(viewportWidth: Float, viewportHeight: Float): Float {
        val safeWidth = viewportWidth.coerceAtLeast(1f)
        val safeHeight = viewportHeight.coerceAtLeast(1f)
        return min(safeWidth, safeHeight) * MovementRadiusFraction
    }

    fun movementAxes(
        anchorX: Float,
        anchorY: Float,
        pointerX: Float,
        pointerY: Float,
        viewportWidth: Float,
        viewportHeight: Float
    ): Pair<Float, Float> {
        // Floored at 1 again so the divisions below can never divide by zero.
        val radius = movementRadius(viewportWidth, viewportHeight).coerceAtLeast(1f)
        val dragXRaw = (pointerX - anchorX) / radius
        // Touch Y increases going down; Xbox stick Y increases going up, so stick X = drag X,
        // stick Y = -drag Y.
        val dragYRaw = (anchorY - pointerY) / radius
        val dragLength = kotlin.math.sqrt(dragXRaw * dragXRaw + dragYRaw * dragYRaw)
        // Only drags past the radius are scaled back to unit length. Shorter drags keep their
        // magnitude, which gives analog travel inside the circle.
        val scale = if (dragLength > 1f) dragLength else 1f
        return dragXRaw / scale to dragYRaw / scale
    }

    /**
     * Returns per-move deltas with no clamping. For example, a 54 px move on a 1080 minor side
     * gives 54 / 1080 * 24 = 1.2.
     */
    fun lookAxes(
        previousX: Float,
        previousY: Float,
        pointerX: Float,
        pointerY: Float,
        viewportWidth: Float,
        viewportHeight: Float
    ): Pair<Float, Float> {
        val safeWidth = viewportWidth.coerceAtLeast(1f)
        val safeHeight = viewportHeight.coerceAtLeast(1f)
        val minor = min(safeWidth, safeHeight)
        val dx = (pointerX - previousX) / minor * RelativeLookScale
        // Stick Y is up-positive while screen Y is down-positive.
        val dy = (previousY - pointerY) / minor * RelativeLookScale
        return dx to dy
    }
}
