/*
 * Holds one resolved controller snapshot: packet value, button bits, triggers, thumbstick axes,
 * and the gameplay and pause flags.
 */
package emu.x360mobile.controller.shared

data class TouchResolvedState(
    val packet: Int,
    val buttons: Int,
    val leftTrigger: Int,
    val rightTrigger: Int,
    val thumbLX: Int,
    val thumbLY: Int,
    val thumbRX: Int,
    val thumbRY: Int,
    val gameplayEnabled: Boolean,
    val pauseRequested: Boolean = false,
)
