/*
 * Data a client submits when asking to pair, including the entered code.
 */
package emu.x360mobile.controller.shared

import java.util.UUID

data class RemotePairingRequest(
    val clientId: UUID,
    val displayName: String,
    val code: String,
    val transport: RemoteTransport,
)
