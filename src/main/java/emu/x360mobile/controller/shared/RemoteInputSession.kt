/*
 * Holds one remote input session's ids, its 256-bit key and its 32-bit nonce prefix. The init
 * block rejects any other array size. create fills both arrays from the given SecureRandom and
 * picks a fresh random session id.
 */
package emu.x360mobile.controller.shared

import java.security.SecureRandom
import java.util.UUID

data class RemoteInputSession(
    val sessionId: UUID,
    val clientId: UUID,
    val key: ByteArray,
    val noncePrefix: ByteArray,
) {
    init {
        require(key.size == 32) { "Remote input keys must be 256 bits." }
        require(noncePrefix.size == 4) { "Remote input nonce prefixes must be 32 bits." }
    }

    /**
     * Hashes the two byte arrays by content rather than by identity, and folds the four parts
     * together with multiplier 31.
     */
    override fun hashCode(): Int {
        return (((sessionId.hashCode() * 31 + clientId.hashCode()) * 31 +
            key.contentHashCode()) * 31) + noncePrefix.contentHashCode()
    }

    companion object {
        fun create(
            clientId: UUID,
            random: SecureRandom = SecureRandom(),
        ): RemoteInputSession {
            return RemoteInputSession(
                sessionId = UUID.randomUUID(),
                clientId = clientId,
                key = ByteArray(32).also(random::nextBytes),
                noncePrefix = ByteArray(4).also(random::nextBytes),
            )
        }
    }
}
