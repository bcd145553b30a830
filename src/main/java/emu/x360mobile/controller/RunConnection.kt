/*
 * Drives one client connection: the calling coroutine reads host frames and applies them to the
 * client's state, rumble value and trust store, while two child coroutines send input and
 * heartbeats.
 */
package emu.x360mobile.controller

import emu.x360mobile.controller.shared.RemoteControlFrameCodec
import emu.x360mobile.controller.shared.RemoteControlPayloads
import emu.x360mobile.controller.shared.RemoteControlType
import emu.x360mobile.controller.shared.RemoteControllerService
import java.net.SocketTimeoutException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Reads frames from the host until it disconnects, while input and heartbeats are sent
 * alongside. When reading ends, the sender and heartbeat are cancelled and the
 * connection is closed.
 */
internal suspend fun CompanionControllerClient.ClientConnection.runConnection(client: CompanionControllerClient) = coroutineScope {
    val inputSender = launch {
        sendInputLoop()
    }
    val heartbeat = launch {
        while (!closed && isActive) {
            // The delay comes first, so the first heartbeat goes out one interval after start,
            // carrying the current nanoTime.
            delay(RemoteControllerService.HeartbeatIntervalMs)
            send(RemoteControlType.Heartbeat, RemoteControlPayloads.encodeTimestamp(System.nanoTime()))
        }
    }
    try {
        while (!closed && isActive) {
            val frame = try {
                RemoteControlFrameCodec.read(input)
            } catch (timeout: SocketTimeoutException) {
                continue
            } ?: break
            when (frame.type) {
                // Undecodable payloads are skipped by the safe call; otherwise the decoded
                // timestamp is subtracted from now as a round trip.
                RemoteControlType.Heartbeat -> RemoteControlPayloads.decodeTimestamp(frame.payload)?.let { timestamp ->
                    latency.addRoundTripNanos(System.nanoTime() - timestamp)
                    client.mutableState.value = client.mutableState.value.copy(latencyP95Ms = latency.p95Milliseconds())
                }
                RemoteControlType.Rumble -> RemoteControlPayloads.decodeRumble(frame.payload)?.let {
                    val scale = client.preferences.rumble.scale
                    // Both values are scaled and truncated, e.g. (200, 100) at scale 0.75 gives
                    // (150, 75).
                    client.mutableRumble.value = (it.first.toFloat() * scale).toInt() to (it.second.toFloat() * scale).toInt()
                }
                RemoteControlType.SlotChanged -> RemoteControlPayloads.decodeSlot(frame.payload)?.let { assignedSlot ->
                    slot = assignedSlot
                    client.trustStore.updateSlot(hostId, assignedSlot)
                    client.mutableState.value = client.mutableState.value.copy(slot = assignedSlot)
                }
                RemoteControlType.Disconnect -> break
                else -> Unit
            }
        }
    } finally {
        // Runs on every exit, exceptions included; children are cancelled so coroutineScope can
        // return rather than wait on their loops.
        inputSender.cancel()
        heartbeat.cancel()
        close()
    }
}
