/*
 * Maps touches onto controls whose centres are fractions of the viewport and whose sizes are
 * fractions of its shorter side. contains hit-tests a pointer in pixels, and pointerCoordinates
 * turns a pointer into layout units around a control. Both methods raise each viewport side to at
 * least 1 and clamp the visual scale to 0.6–1.5, so zero-size or extreme inputs still give finite
 * geometry.
 */
package emu.x360mobile.controller.shared

import kotlin.math.min

object TouchOverlayGeometry {
    fun contains(
        control: TouchControl,
        pointerX: Float,
        pointerY: Float,
        viewportWidth: Float,
        viewportHeight: Float,
        visualScale: Float,
    ): Boolean {
        val width = viewportWidth.coerceAtLeast(1f)
        val height = viewportHeight.coerceAtLeast(1f)
        // Width and height both scale by the shorter side, so a control keeps its shape in either
        // orientation. For example, a 1920x1080 viewport gives unit 1080, and a control width of
        // 0.1 at scale 1 spans 108 px.
        val unit = min(width, height)
        val clampedScale = visualScale.coerceIn(0.6f, 1.5f)
        val centerX = control.centerX * width
        val centerY = control.centerY * height
        val visualWidth = control.width * unit * clampedScale
        val visualHeight = control.height * unit * clampedScale
        return if (control.round) {
            // The circle's diameter is the smaller visual side, so a non-square round control has
            // a smaller hit area than its box. Points on the edge count as inside.
            val radius = min(visualWidth, visualHeight) * 0.5f
            val deltaX = pointerX - centerX
            val deltaY = pointerY - centerY
            deltaX * deltaX + deltaY * deltaY <= radius * radius
        } else {
            val halfWidth = visualWidth * 0.5f
            val halfHeight = visualHeight * 0.5f
            pointerX in (centerX - halfWidth)..(centerX + halfWidth) &&
                pointerY in (centerY - halfHeight)..(centerY + halfHeight)
        }
    }

    fun pointerCoordinates(
        control: TouchControl,
        pointerX: Float,
        pointerY: Float,
        viewportWidth: Float,
        viewportHeight: Float,
        visualScale: Float,
    ): Pair<Float, Float> {
        val width = viewportWidth.coerceAtLeast(1f)
        val height = viewportHeight.coerceAtLeast(1f)
        // The pointer offset is divided by this unit. On a 1080 px short side at scale 1, a
        // pointer 108 px right of the centre gives centerX + 0.1. The floor of 1 keeps the divisor
        // above zero.
        val unit = (min(width, height) * visualScale.coerceIn(0.6f, 1.5f))
            .coerceAtLeast(1f)
        val controlCenterX = control.centerX * width
        val controlCenterY = control.centerY * height
        // Both axes use the same short-side unit, so each offset is not rescaled by its own axis
        // length before it is added to the fractional centre.
        return (control.centerX + (pointerX - controlCenterX) / unit) to
            (control.centerY + (pointerY - controlCenterY) / unit)
    }
}
