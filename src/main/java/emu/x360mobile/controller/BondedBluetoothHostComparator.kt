package emu.x360mobile.controller

/**
 * Orders bonded Bluetooth hosts by name using the given name comparator.
 */
class BondedBluetoothHostComparator(
    private val nameComparator: Comparator<in String>,
) : Comparator<BondedBluetoothHost> {
    /**
     * Equal names compare as zero, so a stable sort keeps their order.
     */
    override fun compare(a: BondedBluetoothHost, b: BondedBluetoothHost): Int = nameComparator.compare(a.name, b.name)
}
