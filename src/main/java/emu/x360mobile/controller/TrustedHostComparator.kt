/*
 * Compares trusted devices by lowercased display name, so names differing only in case compare as
 * equal.
 */
package emu.x360mobile.controller

import emu.x360mobile.controller.shared.RemoteTrustedDeviceStore

/**
 * Orders trusted hosts by display name, ignoring case.
 */
class TrustedHostComparator : Comparator<RemoteTrustedDeviceStore.TrustedDevice> {
    override fun compare(
        a: RemoteTrustedDeviceStore.TrustedDevice,
        b: RemoteTrustedDeviceStore.TrustedDevice,
    ): Int = compareValues(a.displayName.lowercase(), b.displayName.lowercase())
}
