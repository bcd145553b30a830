/*
 * Holds the shared wire constants and picks a protocol version that both peers support.
 */
package emu.x360mobile.controller.shared

import java.nio.ByteBuffer
import java.util.UUID

object RemoteControllerProtocol {
    const val InputMagic = 0x58335250
    const val ControlMagic = 0x58335243
    const val Version = 1
    const val MinimumVersion = 1
    const val InputPacketSize = 88
    const val MaximumControlPayload = 16 * 1024
    const val MaximumCompanions = 4
    const val SnapshotIntervalMs = 50L
    const val DisconnectTimeoutMs = 3_000L
    const val InputWatchdogMs = 150L
    const val MaximumInputRateHz = 120
}

/**
 * Returns the highest version inside both ranges; local 1..3 and peer 2..5 give 3, while the
 * disjoint ranges 1..1 and 2..2 give null.
 */
fun negotiateRemoteProtocol(
    localMinimum: Int,
    localMaximum: Int,
    peerMinimum: Int,
    peerMaximum: Int,
): Int? {
    if (localMinimum > localMaximum || peerMinimum > peerMaximum) return null
    val minimum = maxOf(localMinimum, peerMinimum)
    val maximum = minOf(localMaximum, peerMaximum)
    return maximum.takeIf { it >= minimum }
}

/**
 * The UUID is written as 16 bytes, most significant half first, in the buffer's current byte
 * order.
 */
internal fun ByteBuffer.putUuid(value: UUID): ByteBuffer =
    putLong(value.mostSignificantBits).putLong(value.leastSignificantBits)

/**
 * Kotlin evaluates arguments left to right, so the first long read becomes the most significant
 * bits, matching putUuid.
 */
internal fun ByteBuffer.uuid(): UUID = UUID(long, long)
