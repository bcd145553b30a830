package emu.x360mobile.controller.shared

import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import javax.net.ssl.SSLSession

/**
 * Compares every byte whatever the first difference, so the time taken does not tell where two
 * hashes differ. Arrays of different sizes are unequal.
 */
fun constantTimeEquals(left: ByteArray, right: ByteArray): Boolean = MessageDigest.isEqual(left, right)

/**
 * SHA-256 of the DER encoding of the TLS peer's first certificate.
 */
fun peerCertificateSha256(session: SSLSession): ByteArray =
    MessageDigest.getInstance("SHA-256").digest(session.peerCertificates.first().encoded)

/**
 * A Hello is genuine when certificateSha256 is the SHA-256 of certificateDer and the signature
 * verifies with that certificate's key over the Hello's own fields. Malformed certificates give
 * false.
 */
fun verifyRemoteHelloIdentity(hello: RemoteHello): Boolean = runCatching {
    if (!constantTimeEquals(RemotePairingCode.sha256(hello.certificateDer), hello.certificateSha256)) {
        return false
    }
    val certificate = CertificateFactory.getInstance("X.509")
        .generateCertificate(ByteArrayInputStream(hello.certificateDer))
    val payload = RemoteHandshakeProof.payload(
        minimumVersion = hello.minimumVersion,
        maximumVersion = hello.maximumVersion,
        clientId = hello.clientId,
        certificateSha256 = hello.certificateSha256,
        transportCertificateSha256 = hello.transportCertificateSha256,
        nonce = hello.nonce,
        displayName = hello.displayName,
    )
    RemoteHandshakeProof.verify(certificate.publicKey, payload, hello.signature)
}.getOrDefault(false)
