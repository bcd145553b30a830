/*
 * Describes one remote client occupying a numbered slot, with optional gamer profile and sign-in
 * state.
 */
package emu.x360mobile.controller.shared

import java.util.UUID

data class RemoteConnectedDevice(
    val clientId: UUID,
    val displayName: String,
    val transport: RemoteTransport,
    val slot: Int,
    val gamerProfile: String? = null,
    val signedIn: Boolean = false
)
