package emu.x360mobile.controller.shared

import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Input packets are RemoteControllerProtocol.InputPacketSize bytes, big-endian. A 32-byte header
 * (InputMagic, version, 3 reserved bytes, session id, sequence) is authenticated as associated
 * data; the 40-byte state that follows (timestamp, buttons, triggers, sticks, a host-menu flag,
 * zero fill) is sealed with AES-256-GCM under the session key, then the 16-byte tag. The nonce is
 * the session's 4-byte prefix followed by the 8-byte sequence, so each sequence seals once.
 */
object RemoteInputPacketCodec {
    const val HeaderSize = 32
    const val StateSize = 40
    const val TagBits = 128

    fun encode(session: RemoteInputSession, state: RemoteControllerState): ByteArray {
        val value = state.normalized()
        val header = ByteBuffer.allocate(HeaderSize).order(ByteOrder.BIG_ENDIAN)
            .putInt(RemoteControllerProtocol.InputMagic)
            .put(RemoteControllerProtocol.Version.toByte())
            .put(ByteArray(3))
            .putUuid(session.sessionId)
            .putLong(value.sequence)
            .array()
        val plain = ByteBuffer.allocate(StateSize).order(ByteOrder.BIG_ENDIAN)
            .putLong(value.timestampNanos)
            .putShort(value.buttons.toShort())
            .put(value.leftTrigger.toByte())
            .put(value.rightTrigger.toByte())
            .putShort(value.thumbLX.toShort())
            .putShort(value.thumbLY.toShort())
            .putShort(value.thumbRX.toShort())
            .putShort(value.thumbRY.toShort())
            .put(if (value.hostMenuRequested) 1 else 0)
            .array()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(session.key, "AES"),
            GCMParameterSpec(TagBits, nonce(session, value.sequence)),
        )
        cipher.updateAAD(header)
        return header + cipher.doFinal(plain)
    }

    fun nonce(session: RemoteInputSession, sequence: Long): ByteArray =
        ByteBuffer.allocate(12).order(ByteOrder.BIG_ENDIAN).put(session.noncePrefix).putLong(sequence).array()
}
