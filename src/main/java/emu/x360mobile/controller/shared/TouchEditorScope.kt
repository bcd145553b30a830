/*
 * Enumerates whether edits target the selection or all controls.
 */
package emu.x360mobile.controller.shared

enum class TouchEditorScope {
    Selection,
    AllControls,
}
