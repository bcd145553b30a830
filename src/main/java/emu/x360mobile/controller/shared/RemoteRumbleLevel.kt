/*
 * Four rumble settings, each with a scale from 0 to 1.
 */
package emu.x360mobile.controller.shared

enum class RemoteRumbleLevel(val scale: Float) {
    Off(0.0f),
    Minimum(0.25f),
    Medium(0.60f),
    Maximum(1.0f),
}
