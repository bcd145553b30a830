/*
 * Holds one control message: its type, sequence number, payload bytes and flags.
 */
package emu.x360mobile.controller.shared

data class RemoteControlFrame(
    val type: RemoteControlType,
    val sequence: Long,
    val payload: ByteArray = ByteArray(0),
    val flags: Int = 0
)
