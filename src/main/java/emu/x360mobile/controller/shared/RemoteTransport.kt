package emu.x360mobile.controller.shared

/**
 * The link a session runs over: TLS on the LAN or RFCOMM over Bluetooth.
 */
enum class RemoteTransport {
    Lan,
    Bluetooth,
}
