/*
 * Converts a control's normalized layout position and size into viewport units. Non-face controls,
 * and any layout without exactly four face buttons, scale centers by width and height and sizes by
 * the shorter side. A full face cluster keeps its average center anchored to the viewport, but
 * each button's offset and size scale by the reference base height.
 */
package emu.x360mobile.controller.shared

/**
 * Face buttons (A/B/X/Y) keep their cluster shape: when all four are present, each button's offset
 * from the cluster center is scaled by a 16:9 reference base height instead of the raw viewport size.
 */
object TouchLayoutDisplayGeometry {
    private val faceMasks = setOf(XInputButtons.A, XInputButtons.B, XInputButtons.X, XInputButtons.Y)
    private val faceIds = setOf("a", "b", "x", "y")

    /** Reference 16:9 landscape aspect ratio. */
    private const val ReferenceLandscapeAspectRatio = 16f / 9f

    fun center(layout: TouchLayout, control: TouchControl, viewportWidth: Float, viewportHeight: Float): Pair<Float, Float> {
        // Clamping to 1 keeps a zero or negative viewport from producing degenerate coordinates.
        val width = viewportWidth.coerceAtLeast(1f)
        val height = viewportHeight.coerceAtLeast(1f)
        val faces = faceControls(layout)
        if (!control.isFaceButton() || faces.size != 4) {
            return Pair(control.centerX * width, control.centerY * height)
        }
        val clusterCenterX = faces.map(TouchControl::centerX).average().toFloat()
        val clusterCenterY = faces.map(TouchControl::centerY).average().toFloat()
        val scale = referenceBaseHeight(width, height)
        // Worked example: for a 2400x1080 viewport the base height is min(1080, 2400/1.778 = 1350)
        // = 1080, so a button 0.05 right of the cluster center sits 0.05 * 1.778 * 1080 ≈ 96 px
        // away instead of 0.05 * 2400 = 120 px.
        val dx = (control.centerX - clusterCenterX) * ReferenceLandscapeAspectRatio * scale
        val dy = (control.centerY - clusterCenterY) * scale
        return Pair(clusterCenterX * width + dx, clusterCenterY * height + dy)
    }

    fun sizeUnits(layout: TouchLayout, control: TouchControl, viewportWidth: Float, viewportHeight: Float): Float {
        val width = viewportWidth.coerceAtLeast(1f)
        val height = viewportHeight.coerceAtLeast(1f)
        return if (!control.isFaceButton() || faceControls(layout).size != 4) {
            minOf(width, height)
        } else {
            referenceBaseHeight(width, height)
        }
    }

    private fun faceControls(layout: TouchLayout): List<TouchControl> {
        return layout.controls.filter { it.isFaceButton() }
    }

    private fun TouchControl.isFaceButton(): Boolean {
        return kind == TouchControlKind.Button &&
            (buttonMask in faceMasks || id.lowercase() in faceIds)
    }

    private fun referenceBaseHeight(width: Float, height: Float): Float {
        // On viewports wider than 16:9 this equals the height; on narrower ones it is width /
        // (16/9), which shrinks the cluster to fit.
        return minOf(height, width / ReferenceLandscapeAspectRatio)
    }
}
