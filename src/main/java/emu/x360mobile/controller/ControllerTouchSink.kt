package emu.x360mobile.controller

import android.view.MotionEvent

import emu.x360mobile.controller.shared.TouchInputSink
import emu.x360mobile.controller.shared.TouchResolvedState

/**
 * Passes every resolved touch state to the app's controller client unchanged.
 */
internal class ControllerTouchSink(
    private val activity: MainActivity,
) : TouchInputSink {
    override fun onResolvedState(state: TouchResolvedState) {
        activity.app.controllerClient.submit(state)
    }
}
