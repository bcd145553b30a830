package emu.x360mobile.controller.shared

/**
 * Defaults leave the analog output unchanged: unit scales, radius and maximum, no deadzone,
 * acceleration or smoothing, and no inversion.
 */
data class TouchAnalogTuning(
    val deadzone: Float = 0f,
    val activationRadius: Float = 1f,
    val horizontalScale: Float = 1f,
    val verticalScale: Float = 1f,
    val diagonalScale: Float = 1f,
    val responseCurve: Float = 1f,
    val accelerationScale: Float = 0f,
    val smoothing: Float = 0f,
    val maxOutput: Float = 1f,
    val invertX: Boolean = false,
    val invertY: Boolean = false,
)
