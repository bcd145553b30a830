/*
 * Folds touch pointers into one controller state. Native axis roles set a stick directly. Other
 * pointers are matched by control id, and the control's kind decides the result: OR in button
 * bits, fully press a trigger, set pause, or set a stick. Pointers are walked in collection order,
 * so later writes win, except native axes, where the first wins.
 */
package emu.x360mobile.controller.shared

object TouchResolver {
    fun resolve(
        layout: TouchLayout,
        pointers: Collection<TouchPointer>,
        packet: Int,
    ): TouchResolvedState {
        // If two controls share an id, associateBy keeps the last one in the list.
        val controls = layout.controls.associateBy { it.id }
        var buttons = 0
        var left = 0
        var right = 0
        var lx = 0
        var ly = 0
        var rx = 0
        var ry = 0
        var pause = false
        var hasLookAxis = false
        var hasMoveAxis = false

        // Clamps to ±1, then scales to a signed 16-bit axis: 0.5 becomes 16383 and -1 becomes
        // -32767.
        fun axis(value: Float): Int =
            (value.coerceIn(-1f, 1f) * Short.MAX_VALUE).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())

        pointers.forEach { pointer ->
            // Only the first pointer of each axis role sets its stick.
            when (pointer.role) {
                TouchPointerRole.NativeMove -> {
                    if (!hasMoveAxis) {
                        lx = axis(pointer.axisX)
                        ly = axis(pointer.axisY)
                        hasMoveAxis = true
                    }
                    return@forEach
                }
                TouchPointerRole.NativeLook -> {
                    if (!hasLookAxis) {
                        rx = axis(pointer.axisX)
                        ry = axis(pointer.axisY)
                        hasLookAxis = true
                    }
                    return@forEach
                }
                TouchPointerRole.Control -> Unit
            }

            // A pointer whose id matches no control is ignored.
            val control = controls[pointer.controlId] ?: return@forEach
            when (control.kind) {
                TouchControlKind.Button ->
                    buttons = buttons or (pointer.buttonMaskOverride ?: control.buttonMask)
                // Triggers are digital here: any touch gives the full 255.
                TouchControlKind.LeftTrigger -> left = 255
                TouchControlKind.RightTrigger -> right = 255
                TouchControlKind.Pause -> pause = true
                // A stick control processed after a NativeMove pointer overwrites the lx/ly that
                // pointer set.
                TouchControlKind.LeftStick -> {
                    val (x, y) = TouchStickMath.normalized(control, pointer)
                    lx = axis(x)
                    ly = axis(y)
                }
                TouchControlKind.RightStick -> {
                    val (x, y) = TouchStickMath.normalized(control, pointer)
                    rx = axis(x)
                    ry = axis(y)
                }
            }
        }
        return TouchResolvedState(packet, buttons, left, right, lx, ly, rx, ry, pointers.isNotEmpty(), pause)
    }
}
