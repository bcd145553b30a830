/*
 * Converts control-message payloads to and from compact big-endian byte arrays for the hello
 * handshake, session grant, rumble, slot, text and timestamp messages. Each encoder writes fields
 * in a fixed order, and its matching decoder reads them back in that same order. Encoders reject
 * out-of-range input with require, which throws IllegalArgumentException. decodeHello and
 * decodeSession wrap parsing in runCatching, so buffer underflows and failed checks become null.
 * The other decoders check the size first, and decodeText accepts any input. UUIDs go through the
 * putUuid and uuid extensions as two longs each.
 */
package emu.x360mobile.controller.shared

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

object RemoteControlPayloads {
    data class SessionPayload(
        val session: RemoteInputSession,
        val slot: Int,
        val udpPort: Int,
    )

    /**
     * The layout is two version bytes, the client UUID, three 32-byte fields, a one-byte name
     * length and the name, then the certificate and the signature, each after a two-byte length.
     */
    fun encodeHello(value: RemoteHello): ByteArray {
        require(value.minimumVersion in 1..255)
        require(value.maximumVersion in 1..255)
        require(value.minimumVersion <= value.maximumVersion)
        require(value.certificateSha256.size == 32)
        require(value.transportCertificateSha256.size == 32)
        require(value.nonce.size == 32)
        /**
         * The 255 limit counts UTF-8 bytes, not characters, because the length is stored in a
         * single byte.
         */
        val name = value.displayName.toByteArray()
        require(name.size <= 255)
        require(value.certificateDer.size in 1..4096)
        require(value.signature.size in 1..512)
        /**
         * For example, a 5-byte name, a 500-byte certificate and a 64-byte signature give
         * 1+1+16+96+1+5+2+500+2+64 = 688 bytes.
         */
        return ByteBuffer
            .allocate(
                1 + 1 + 16 + 32 + 32 + 32 + 1 + name.size + 2 + value.certificateDer.size + 2 + value.signature.size,
            ).order(ByteOrder.BIG_ENDIAN)
            .apply {
                put(value.minimumVersion.toByte())
                put(value.maximumVersion.toByte())
                putUuid(value.clientId)
                put(value.certificateSha256)
                put(value.transportCertificateSha256)
                put(value.nonce)
                put(name.size.toByte())
                put(name)
                // Both size limits (4096 and 512) are below 32767, so the signed short keeps the
                // exact value.
                putShort(value.certificateDer.size.toShort())
                put(value.certificateDer)
                putShort(value.signature.size.toShort())
                put(value.signature)
            }.array()
    }

    fun decodeHello(payload: ByteArray): RemoteHello? =
        runCatching {
            val buffer = ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN)
            val minimum = buffer.get().toInt() and 0xFF
            val maximum = buffer.get().toInt() and 0xFF
            val clientId = buffer.uuid()
            val certificateHash = ByteArray(32).also(buffer::get)
            val transportCertificateHash = ByteArray(32).also(buffer::get)
            val nonce = ByteArray(32).also(buffer::get)
            val nameSize = buffer.get().toInt() and 0xFF
            // The remaining bytes must hold the name and both two-byte length fields before any
            // variable-size read.
            require(buffer.remaining() >= nameSize + 4)
            // This also rejects a minimum of zero and any minimum greater than the maximum.
            require(minimum in 1..maximum)
            val displayName = ByteArray(nameSize).also(buffer::get).toString(Charsets.UTF_8)
            val certificateSize = buffer.short.toInt() and 0xFFFF
            require(certificateSize in 1..4096 && buffer.remaining() >= certificateSize + 2)
            val certificate = ByteArray(certificateSize).also(buffer::get)
            val signatureSize = buffer.short.toInt() and 0xFFFF
            // The signature must use up exactly the remaining bytes, so a payload with trailing
            // bytes is rejected.
            require(signatureSize in 1..512 && signatureSize == buffer.remaining())
            RemoteHello(
                minimumVersion = minimum,
                maximumVersion = maximum,
                clientId = clientId,
                certificateSha256 = certificateHash,
                transportCertificateSha256 = transportCertificateHash,
                nonce = nonce,
                displayName = displayName,
                certificateDer = certificate,
                signature = ByteArray(signatureSize).also(buffer::get),
            )
        }.getOrNull()

    /**
     * The 71 bytes are 16+16+1+2+32+4: two UUIDs, the slot, the port, a 32-byte key and a 4-byte
     * nonce prefix, which is how decodeSession reads them.
     */
    fun encodeSession(
        session: RemoteInputSession,
        slot: Int,
        udpPort: Int,
    ): ByteArray {
        require(slot in 0..3)
        require(udpPort in 0..65535)
        return ByteBuffer
            .allocate(71)
            .order(ByteOrder.BIG_ENDIAN)
            .apply {
                putUuid(session.sessionId)
                putUuid(session.clientId)
                put(slot.toByte())
                // A port above 32767 is stored as a negative short; 65535 becomes -1 here and is
                // read back as 65535 through the 0xFFFF mask.
                putShort(udpPort.toShort())
                put(session.key)
                put(session.noncePrefix)
            }.array()
    }

    fun decodeSession(payload: ByteArray): SessionPayload? =
        runCatching {
            // Any other length yields null before any field is read.
            require(payload.size == 71)
            val buffer = ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN)
            val sessionId = buffer.uuid()
            val clientId = buffer.uuid()
            val slot = buffer.get().toInt() and 0xFF
            val udpPort = buffer.short.toInt() and 0xFFFF
            require(slot in 0..3)
            SessionPayload(
                session =
                    RemoteInputSession(
                        sessionId = sessionId,
                        clientId = clientId,
                        key = ByteArray(32).also(buffer::get),
                        noncePrefix = ByteArray(4).also(buffer::get),
                    ),
                slot = slot,
                udpPort = udpPort,
            )
        }.getOrNull()

    /**
     * Each motor value is clamped to an unsigned 16-bit range, so 70000 is sent as 65535 and -5 is
     * sent as 0.
     */
    fun encodeRumble(
        left: Int,
        right: Int,
    ): ByteArray =
        ByteBuffer
            .allocate(4)
            .order(ByteOrder.BIG_ENDIAN)
            .putShort(left.coerceIn(0, 65535).toShort())
            .putShort(right.coerceIn(0, 65535).toShort())
            .array()

    fun decodeRumble(payload: ByteArray): Pair<Int, Int>? {
        if (payload.size != 4) return null
        val buffer = ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN)
        return Pair(buffer.short.toInt() and 0xFFFF, buffer.short.toInt() and 0xFFFF)
    }

    fun encodeSlot(slot: Int): ByteArray {
        require(slot in 0..3)
        return byteArrayOf(slot.toByte())
    }

    /**
     * Returns null for an empty or multi-byte payload, and for any byte outside slots 0 to 3.
     */
    fun decodeSlot(payload: ByteArray): Int? =
        payload
            .singleOrNull()
            ?.toInt()
            ?.and(0xFF)
            ?.takeIf { it in 0..3 }

    fun encodeText(text: String): ByteArray {
        val bytes = text.toByteArray()
        // The limit counts UTF-8 bytes against the 16 KiB control-payload maximum.
        require(bytes.size <= RemoteControllerProtocol.MaximumControlPayload)
        return bytes
    }

    /**
     * No length check is made here, and malformed UTF-8 sequences become replacement characters.
     */
    fun decodeText(payload: ByteArray): String = payload.toString(Charsets.UTF_8)

    fun encodeTimestamp(timestampNanos: Long): ByteArray =
        ByteBuffer
            .allocate(8)
            .order(ByteOrder.BIG_ENDIAN)
            .putLong(timestampNanos)
            .array()

    /**
     * A wrong length, zero or a negative value all yield null, even though the encoder accepts any
     * long.
     */
    fun decodeTimestamp(payload: ByteArray): Long? {
        if (payload.size != 8) return null
        return ByteBuffer
            .wrap(payload)
            .order(ByteOrder.BIG_ENDIAN)
            .long
            .takeIf { it > 0L }
    }
}
