/*
 * Derives a six-digit code that both peers compute alike. It hashes each certificate, sorts the
 * two hashes and the two 32-byte nonces by unsigned byte order, then digests a fixed label and
 * these values. Sorting gives the same code whichever side is passed as local.
 */
package emu.x360mobile.controller.shared

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest

object RemotePairingCode {
    fun create(
        localCertificate: ByteArray,
        remoteCertificate: ByteArray,
        localNonce: ByteArray,
        remoteNonce: ByteArray,
    ): String {
        require(localNonce.size == 32 && remoteNonce.size == 32)
        val sortedCertificates = listOf(sha256(localCertificate), sha256(remoteCertificate))
            .sortedWith { left, right -> compareUnsigned(left, right) }
        val sortedNonces = listOf(localNonce.copyOf(), remoteNonce.copyOf())
            .sortedWith { left, right -> compareUnsigned(left, right) }
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update("X360 Remote Pairing v1".toByteArray(Charsets.US_ASCII))
        for (certificateHash in sortedCertificates) digest.update(certificateHash)
        for (nonce in sortedNonces) digest.update(nonce)
        // Reads the first four digest bytes as a big-endian int. remainderUnsigned treats that int
        // as 0..4294967295, and padStart keeps leading zeros, so a remainder of 42 becomes 000042.
        val value = ByteBuffer.wrap(digest.digest())
            .order(ByteOrder.BIG_ENDIAN)
            .int
        return Integer.toUnsignedString(Integer.remainderUnsigned(value, 1_000_000)).padStart(6, '0')
    }

    fun sha256(bytes: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(bytes)

    /**
     * Lexicographic compare with bytes read as 0..255, so 0x80 sorts after 0x7f; when one array is
     * a prefix of the other, the shorter one sorts first.
     */
    private fun compareUnsigned(left: ByteArray, right: ByteArray): Int {
        val size = minOf(left.size, right.size)
        for (index in 0 until size) {
            val comparison = (left[index].toInt() and 0xff)
                .compareTo(right[index].toInt() and 0xff)
            if (comparison != 0) return comparison
        }
        return left.size.compareTo(right.size)
    }
}
