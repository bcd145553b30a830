/*
 * Carries a handshake hello: the fields that make up the signed payload, plus the certificate DER
 * and the signature.
 */
package emu.x360mobile.controller.shared

import java.util.UUID

data class RemoteHello(
    val minimumVersion: Int,
    val maximumVersion: Int,
    val clientId: UUID,
    val certificateSha256: ByteArray,
    val transportCertificateSha256: ByteArray,
    val nonce: ByteArray,
    val displayName: String,
    val certificateDer: ByteArray,
    val signature: ByteArray,
)
