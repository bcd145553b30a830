/*
 * Lists the six control kinds a touch layout can hold and converts each to and from a lowercase
 * storage string. Parsing trims and lowercases with Locale.ROOT, so " Left_Stick " reads as
 * LeftStick. Unknown names give null, and every kind round-trips through storageName.
 */
package emu.x360mobile.controller.shared

import java.util.Locale

enum class TouchControlKind {
    Button,
    LeftStick,
    RightStick,
    LeftTrigger,
    RightTrigger,
    Pause;

    fun storageName(): String =
        when (this) {
            Button -> "button"
            LeftStick -> "left_stick"
            RightStick -> "right_stick"
            LeftTrigger -> "left_trigger"
            RightTrigger -> "right_trigger"
            Pause -> "pause"
        }

    companion object {
        fun fromStorageName(value: String): TouchControlKind? =
            when (value.trim().lowercase(Locale.ROOT)) {
                "button" -> Button
                "left_stick" -> LeftStick
                "right_stick" -> RightStick
                "left_trigger" -> LeftTrigger
                "right_trigger" -> RightTrigger
                "pause" -> Pause
                else -> null
            }
    }
}
