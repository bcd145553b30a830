/*
 * Plain host and port pair; neither value is checked here.
 */
package emu.x360mobile.controller.shared

data class RemoteManualEndpoint(
    val host: String,
    val port: Int,
)
