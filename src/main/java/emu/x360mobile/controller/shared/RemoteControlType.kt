/*
 * Maps each control message type to the integer sent on the wire, and maps those integers back
 * again.
 */
package emu.x360mobile.controller.shared

enum class RemoteControlType(
    val wireValue: Int,
) {
    Hello(1),
    PairingDecision(2),
    Session(3),
    Heartbeat(4),
    Rumble(5),
    SlotChanged(6),
    Disconnect(7),
    ProfileRequired(8),
    ProfileDecision(9),
    InputState(10),
    ;

    companion object {
        /**
         * Returns null for any value without a matching entry, such as 0 or 11.
         */
        fun fromWire(value: Int): RemoteControlType? = entries.firstOrNull { it.wireValue == value }
    }
}
