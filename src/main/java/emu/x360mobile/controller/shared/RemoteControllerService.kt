/*
 * Holds the discovery and transport constants, including the default LAN port that
 * parseRemoteManualEndpoint uses.
 */
package emu.x360mobile.controller.shared

import java.util.UUID

object RemoteControllerService {
    const val NsdType = "_x360mobile._tcp."
    const val NsdNamePrefix = "X360 Mobile"
    const val DefaultLanPort = 36100
    val BluetoothUuid: UUID = UUID.fromString("9d56f010-5ac6-4c31-9e12-7832f5c9e360")

    const val HeartbeatIntervalMs = 1_000L
    const val PairingTimeoutMs = 60_000L
}
