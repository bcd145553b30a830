/*
 * Geometry helpers for the layout editor. clampControlForCanvas bounds a control's size and center
 * so it stays on the canvas. snap pulls a value to the nearest candidate within a threshold.
 * gridCandidates builds evenly spaced snap targets from 0 up to 1.
 */
package emu.x360mobile.controller.shared

import kotlin.math.abs

object TouchLayoutEditorMath {
    const val MinControlSize = 0.03f
    private const val MinVisualScale = 0.6f
    private const val MaxVisualScale = 1.5f

    fun clampControlForCanvas(
        control: TouchControl,
        centerX: Float,
        centerY: Float,
        width: Float,
        height: Float,
        canvasWidth: Float,
        canvasHeight: Float,
        visualScale: Float,
    ): TouchControl {
        val safeCanvasWidth = canvasWidth.coerceAtLeast(1f)
        val safeCanvasHeight = canvasHeight.coerceAtLeast(1f)
        val shorterSide = minOf(safeCanvasWidth, safeCanvasHeight)
        val safeVisualScale = visualScale.coerceIn(MinVisualScale, MaxVisualScale)
        // Control sizes are measured in units of the shorter canvas side times the visual scale,
        // and that scale is clamped to 0.6..1.5.
        val scaledUnit = shorterSide * safeVisualScale
        // Worked example: a 2000x1000 canvas at scale 1.5 gives a unit of 1500, so maxWidth =
        // min(1, 1.333) = 1 and maxHeight = 1000/1500 ≈ 0.667.
        val maxWidth = minOf(1f, safeCanvasWidth / scaledUnit)
        val maxHeight = minOf(1f, safeCanvasHeight / scaledUnit)

        val safeWidth = width.coerceIn(MinControlSize, maxWidth.coerceAtLeast(MinControlSize))
        val safeHeight = height.coerceIn(MinControlSize, maxHeight.coerceAtLeast(MinControlSize))

        // Round controls become square using the larger side and are capped by the tighter of the
        // two axis limits.
        val finalWidth = if (control.round) {
            val square = maxOf(safeWidth, safeHeight)
            val diameterLimit = minOf(maxWidth, maxHeight).coerceAtLeast(MinControlSize)
            square.coerceIn(MinControlSize, diameterLimit)
        } else {
            safeWidth
        }
        val finalHeight = if (control.round) finalWidth else safeHeight

        // Converts the size back into fractions of each canvas axis so the center can be clamped
        // in normalized 0..1 space.
        val scaledWidth = finalWidth * shorterSide * safeVisualScale / safeCanvasWidth
        val scaledHeight = shorterSide * finalHeight * safeVisualScale / safeCanvasHeight
        val halfWidth = scaledWidth * 0.5f
        val halfHeight = scaledHeight * 0.5f

        // Clamps each center so half of the control's on-canvas extent stays inside 0..1 on its
        // axis.
        return control.copy(
            centerX = centerX.coerceIn(halfWidth, 1f - halfWidth),
            centerY = centerY.coerceIn(halfHeight, 1f - halfHeight),
            width = finalWidth,
            height = finalHeight,
        )
    }

    fun snap(
        value: Float,
        candidates: Iterable<Float>,
        threshold: Float,
    ): TouchLayoutSnapResult {
        var snapped = value
        var best = threshold
        for (candidate in candidates) {
            val distance = abs(candidate - value)
            // Using <= lets a candidate exactly at the threshold win, and a later candidate at
            // equal distance replaces an earlier one.
            if (distance <= best) {
                best = distance
                snapped = candidate
            }
        }
        return TouchLayoutSnapResult(snapped, snapped != value)
    }

    fun gridCandidates(step: Float = 0.05f): List<Float> {
        if (step <= 0f) return emptyList()
        val candidates = mutableListOf<Float>()
        var value = 0f
        while (value < 1f) {
            candidates += value
            value += step
        }
        // Appends 1 explicitly so the grid always ends at exactly 1, whatever float error builds
        // up in the loop.
        candidates += 1f
        return candidates
    }
}
