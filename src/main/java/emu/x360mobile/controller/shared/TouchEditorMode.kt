/*
 * Enumerates the three editor modes: position, scale and opacity.
 */
package emu.x360mobile.controller.shared

internal enum class TouchEditorMode {
    Position,
    Scale,
    Opacity,
}
