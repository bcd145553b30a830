package emu.x360mobile.controller.shared

/**
 * Stored by name. Auto tries the LAN first and Bluetooth when no LAN host connects.
 */
enum class RemoteTransportPreference {
    Auto,
    Lan,
    Bluetooth,
}
