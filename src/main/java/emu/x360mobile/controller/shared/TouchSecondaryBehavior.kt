/*
 * Immutable settings bundle whose defaults are "none" strings, relative look off at scale 1, a 0.3
 * s hold and a 14-point drag threshold.
 */
package emu.x360mobile.controller.shared

data class TouchSecondaryBehavior(
    val trigger: String = "none",
    val action: String = "none",
    val analogOutput: String = "none",
    val analogTuning: TouchAnalogTuning = TouchAnalogTuning(),
    val enablesRelativeLook: Boolean = false,
    val relativeLookScale: Float = 1f,
    val holdSeconds: Float = 0.3f,
    val dragThresholdPoints: Float = 14f,
)
