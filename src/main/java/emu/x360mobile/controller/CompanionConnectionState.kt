/*
 * Immutable snapshot of the controller link, whose defaults describe Searching with no slot,
 * transport, host name, error or latency yet.
 */
package emu.x360mobile.controller

import emu.x360mobile.controller.shared.RemoteConnectionStatus
import emu.x360mobile.controller.shared.RemoteTransport

data class CompanionConnectionState(
    val status: RemoteConnectionStatus = RemoteConnectionStatus.Searching,
    val slot: Int? = null,
    val transport: RemoteTransport? = null,
    val hostName: String = "",
    val error: String? = null,
    val latencyP95Ms: Double? = null,
)
