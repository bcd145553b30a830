/*
 * Enumerates remote link states, with separate connected values for LAN and Bluetooth.
 */
package emu.x360mobile.controller.shared

enum class RemoteConnectionStatus {
    Searching,
    Pairing,
    ConnectedLan,
    ConnectedBluetooth,
    Reconnecting,
    Error
}
