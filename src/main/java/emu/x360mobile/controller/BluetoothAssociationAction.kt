package emu.x360mobile.controller

/**
 * Callback that starts Bluetooth association on the activity when invoked.
 */
internal class BluetoothAssociationAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.beginBluetoothAssociation()
    }
}
