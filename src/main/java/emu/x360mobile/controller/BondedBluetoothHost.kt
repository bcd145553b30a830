/*
 * Value pairing a bonded device's name and address with an isX360MobileHost flag that defaults to
 * false.
 */
package emu.x360mobile.controller

data class BondedBluetoothHost(
    val name: String,
    val address: String,
    val isX360MobileHost: Boolean = false,
)
