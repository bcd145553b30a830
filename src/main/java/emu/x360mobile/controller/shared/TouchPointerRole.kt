/*
 * Tags a pointer as driving a layout control or native move or look input.
 */
package emu.x360mobile.controller.shared

enum class TouchPointerRole {
    Control,
    NativeMove,
    NativeLook,
}
