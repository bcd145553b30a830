/*
 * XInput gamepad button bits, one bit per button, meant to be OR-ed together; 0x0400 and 0x0800
 * have no name here.
 */
package emu.x360mobile.controller.shared

object XInputButtons {
    const val DpadUp = 0x0001
    const val DpadDown = 0x0002
    const val DpadLeft = 0x0004
    const val DpadRight = 0x0008
    const val Start = 0x0010
    const val Back = 0x0020
    const val LeftThumb = 0x0040
    const val RightThumb = 0x0080
    const val LeftShoulder = 0x0100
    const val RightShoulder = 0x0200
    const val A = 0x1000
    const val B = 0x2000
    const val X = 0x4000
    const val Y = 0x8000
}
