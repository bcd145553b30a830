/*
 * Turns a device identity into a signed handshake hello. createHello builds the proof payload from
 * the protocol's version range, the identity's two hashes, a caller-supplied nonce and a display
 * name. It signs that payload with an ECDSA key held in the Android keystore under signingAlias,
 * then returns the same fields plus the certificate's DER encoding and the signature.
 */
package emu.x360mobile.controller.shared

import java.security.KeyStore
import java.security.Signature
import java.security.cert.X509Certificate
import java.util.UUID
import javax.net.ssl.SSLContext

data class RemoteDeviceIdentity(
    val clientId: UUID,
    val certificate: X509Certificate,
    val certificateSha256: ByteArray,
    val transportCertificateSha256: ByteArray,
    val sslContext: SSLContext,
    private val signingAlias: String,
) {
    fun createHello(nonce: ByteArray, displayName: String): RemoteHello {
        val payload = RemoteHandshakeProof.payload(
            minimumVersion = RemoteControllerProtocol.MinimumVersion,
            maximumVersion = RemoteControllerProtocol.Version,
            clientId = clientId,
            certificateSha256 = certificateSha256,
            transportCertificateSha256 = transportCertificateSha256,
            nonce = nonce,
            displayName = displayName,
        )
        // The AndroidKeyStore provider must be loaded, here with a null parameter, before any
        // entry can be read.
        val keyStore = KeyStore.getInstance("AndroidKeyStore")
        keyStore.load(null)
        // If the alias is missing, getEntry returns null and this cast throws, so createHello
        // fails instead of producing a hello.
        val signingEntry = keyStore.getEntry(signingAlias, null) as KeyStore.PrivateKeyEntry
        val signatureBytes = Signature.getInstance("SHA256withECDSA").run {
            initSign(signingEntry.privateKey)
            update(payload)
            sign()
        }
        return RemoteHello(
            minimumVersion = RemoteControllerProtocol.MinimumVersion,
            maximumVersion = RemoteControllerProtocol.Version,
            clientId = clientId,
            certificateSha256 = certificateSha256,
            transportCertificateSha256 = transportCertificateSha256,
            nonce = nonce,
            displayName = displayName,
            certificateDer = certificate.encoded,
            signature = signatureBytes,
        )
    }
}
