/*
 * Bundles a touch layout and its id with display opacity, scale and mode flags.
 */
package emu.x360mobile.controller.shared

data class TouchOverlayConfiguration(
    val layoutId: String,
    val layout: TouchLayout,
    val opacity: Float = 0.65f,
    val scale: Float = 1.0f,
    val nativeMode: Boolean = false,
    val autoFade: Boolean = true,
)
