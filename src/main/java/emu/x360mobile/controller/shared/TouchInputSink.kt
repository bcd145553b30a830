/*
 * Contract for a consumer of touch input: only onResolvedState must be implemented, every other
 * hook defaults to a no-op, and shouldBlockResolvedInput defaults to false.
 */
package emu.x360mobile.controller.shared

import android.view.MotionEvent

interface TouchInputSink {
    fun onLayoutReloaded() = Unit
    fun onSettingsReloaded() = Unit
    fun onGeometryRebuilt() = Unit
    fun onRawMotionEvent(event: MotionEvent) = Unit
    fun onResolvedState(state: TouchResolvedState)
    fun shouldBlockResolvedInput(): Boolean = false
    fun onTouchActivity() = Unit
    fun onStatePublished() = Unit
    fun onDraw() = Unit
    fun onPauseRequested() = Unit
}
