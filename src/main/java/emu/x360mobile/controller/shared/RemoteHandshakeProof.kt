/*
 * Defines the exact bytes signed during the handshake and checks signatures over them. payload
 * packs the version range, client UUID, both certificate hashes, the nonce and a length-prefixed
 * UTF-8 display name into one big-endian buffer. verify checks a SHA256withECDSA signature over
 * such bytes.
 */
package emu.x360mobile.controller.shared

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.PublicKey
import java.security.Signature
import java.util.UUID

object RemoteHandshakeProof {
    fun payload(
        minimumVersion: Int,
        maximumVersion: Int,
        clientId: UUID,
        certificateSha256: ByteArray,
        transportCertificateSha256: ByteArray,
        nonce: ByteArray,
        displayName: String,
    ): ByteArray {
        require(certificateSha256.size == 32)
        require(transportCertificateSha256.size == 32)
        require(nonce.size == 32)
        val displayNameBytes = displayName.toByteArray(Charsets.UTF_8)
        // The name's length is sent as a single byte, so names longer than 255 UTF-8 bytes are
        // rejected. For example, the 3-byte name "Pad" gives a 118-byte payload.
        require(displayNameBytes.size <= 255)
        // 2 version bytes + 16 UUID + 3 * 32 hash/nonce + 1 length byte, then the name.
        return ByteBuffer.allocate(115 + displayNameBytes.size)
            .order(ByteOrder.BIG_ENDIAN)
            .apply {
                put(minimumVersion.toByte())
                put(maximumVersion.toByte())
                putUuid(clientId)
                put(certificateSha256)
                put(transportCertificateSha256)
                put(nonce)
                put(displayNameBytes.size.toByte())
                put(displayNameBytes)
            }
            .array()
    }

    /**
     * Any exception, such as a bad key or a malformed signature, is turned into false rather than
     * propagated.
     */
    fun verify(
        publicKey: PublicKey,
        payload: ByteArray,
        signature: ByteArray,
    ): Boolean = runCatching {
        Signature.getInstance("SHA256withECDSA").run {
            initVerify(publicKey)
            update(payload)
            verify(signature)
        }
    }.getOrDefault(false)
}
