/*
 * Checks the remote-controller protocol pieces in isolation: control frame encoding and rejection,
 * payload decoders, hello signatures, pairing codes, attempt limiting, replay protection, endpoint
 * parsing, version negotiation, sealed input packets and latency percentiles. One encoded
 * heartbeat frame is the baseline each rejection case alters, and signedHello builds a valid hello
 * from a fresh EC key and self-signed certificate.
 */
package emu.x360mobile.controller.shared

import emu.x360mobile.controller.stubs.AndroidKeyStoreStandIn
import emu.x360mobile.controller.stubs.StandInHost
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.math.BigInteger
import java.nio.ByteBuffer
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Date
import java.util.UUID
import javax.security.auth.x500.X500Principal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ProtocolRulesTest {
    private val frame = RemoteControlFrameCodec.encode(RemoteControlFrame(RemoteControlType.Heartbeat, 7, byteArrayOf(1, 2, 3)))

    @Test
    fun frameCodecRejectsBadMagicVersionLengthAndOversizedPrefix() {
        assertEquals(7L, RemoteControlFrameCodec.decode(frame)?.sequence)
        // Changing byte 0, 4 or 5 of an otherwise valid frame makes decode return null.
        assertNull(RemoteControlFrameCodec.decode(frame.copyOf().also { it[0] = 0 }))
        assertNull(RemoteControlFrameCodec.decode(frame.copyOf().also { it[4] = 2 }))
        assertNull(RemoteControlFrameCodec.decode(frame.copyOf().also { it[5] = 99 }))
        // The length must match exactly: one extra byte or one missing byte is rejected.
        assertNull(RemoteControlFrameCodec.decode(frame + 0))
        assertNull(RemoteControlFrameCodec.decode(frame.copyOf(19)))
        // A length prefix one above 20 + 16 KiB makes read throw, whereas an empty stream returns
        // null.
        val oversized = ByteArrayOutputStream().also { DataOutputStream(it).writeInt(20 + 16 * 1024 + 1) }.toByteArray()
        assertThrows(IllegalArgumentException::class.java) { RemoteControlFrameCodec.read(ByteArrayInputStream(oversized)) }
        assertNull(RemoteControlFrameCodec.read(ByteArrayInputStream(ByteArray(0))))
    }

    @Test
    fun payloadDecodersRejectMalformedPayloads() {
        val session = RemoteInputSession.create(UUID.randomUUID())
        val encoded = RemoteControlPayloads.encodeSession(session, 2, 40_000)
        assertEquals(40_000, RemoteControlPayloads.decodeSession(encoded)?.udpPort)
        // Cutting the session payload to 70 bytes or putting 4 at byte 32 makes it unreadable.
        assertNull(RemoteControlPayloads.decodeSession(encoded.copyOf(70)))
        assertNull(RemoteControlPayloads.decodeSession(encoded.copyOf().also { it[32] = 4 }))
        assertNull(RemoteControlPayloads.decodeRumble(ByteArray(3)))
        // Rumble strengths are clamped to 0..65535 when encoded: 70000 becomes 65535 and -5
        // becomes 0.
        assertEquals(65535 to 0, RemoteControlPayloads.decodeRumble(RemoteControlPayloads.encodeRumble(70_000, -5)))
        val hello = RemoteControlPayloads.encodeHello(signedHello())
        assertNotNull(RemoteControlPayloads.decodeHello(hello))
        // A hello must have its exact length; writing 2 and 1 into its first two bytes also
        // rejects it.
        assertNull(RemoteControlPayloads.decodeHello(hello.copyOf(hello.size - 1)))
        assertNull(RemoteControlPayloads.decodeHello(hello + 0))
        assertNull(RemoteControlPayloads.decodeHello(hello.copyOf().also { it[0] = 2; it[1] = 1 }))
    }

    @Test
    fun slotAndTimestampDecodersKeepToTheirBounds() {
        // A slot is one byte from 0 to 3; a timestamp must be positive and a 7-byte payload is
        // rejected.
        assertEquals(3, RemoteControlPayloads.decodeSlot(byteArrayOf(3)))
        assertNull(RemoteControlPayloads.decodeSlot(byteArrayOf(4)))
        assertNull(RemoteControlPayloads.decodeSlot(byteArrayOf(-1)))
        assertNull(RemoteControlPayloads.decodeSlot(byteArrayOf(1, 1)))
        assertEquals(1L, RemoteControlPayloads.decodeTimestamp(RemoteControlPayloads.encodeTimestamp(1)))
        assertNull(RemoteControlPayloads.decodeTimestamp(RemoteControlPayloads.encodeTimestamp(0)))
        assertNull(RemoteControlPayloads.decodeTimestamp(RemoteControlPayloads.encodeTimestamp(-1)))
        assertNull(RemoteControlPayloads.decodeTimestamp(ByteArray(7)))
    }

    @Test
    fun helloWithWrongSignatureOrCertificateHashDoesNotVerify() {
        val hello = signedHello()
        assertTrue(verifyRemoteHelloIdentity(hello))
        // The signature covers the display name, so renaming fails, as do a changed signature byte
        // and a certificate hash that does not match.
        assertFalse(verifyRemoteHelloIdentity(hello.copy(displayName = "Other")))
        assertFalse(verifyRemoteHelloIdentity(hello.copy(signature = hello.signature.copyOf().also { it[10] = (it[10] + 1).toByte() })))
        assertFalse(verifyRemoteHelloIdentity(hello.copy(certificateSha256 = ByteArray(32))))
    }

    @Test
    fun pairingCodeIsTheSameFromBothSides() {
        val (a, b) = ByteArray(32) { 1 } to ByteArray(32) { 2 }
        val (n1, n2) = ByteArray(32) { 3 } to ByteArray(32) { 4 }
        val code = RemotePairingCode.create(a, b, n1, n2)
        // Swapping both keys and both nonces gives the same code, so each side can compute it in
        // its own order; changing one nonce changes it.
        assertEquals(code, RemotePairingCode.create(b, a, n2, n1))
        assertTrue(code.matches(Regex("\\d{6}")))
        assertFalse(code == RemotePairingCode.create(a, b, n1, ByteArray(32) { 5 }))
    }

    @Test
    fun attemptLimiterAllowsThreePerIdentityWithinTheWindow() {
        val limiter = RemotePairingAttemptLimiter()
        // Three attempts for host at 1000–1002 ms pass and a fourth at 2000 is refused while
        // another identity still passes; by 61000 ms host is allowed again.
        repeat(3) { assertTrue(limiter.allow("host", 1_000L + it)) }
        assertFalse(limiter.allow("host", 2_000))
        assertTrue(limiter.allow("other", 2_000))
        assertTrue(limiter.allow("host", 61_000))
        // With a global cap of 2, a third identity is refused though each has used one attempt.
        val global = RemotePairingAttemptLimiter(maximumPerIdentity = 3, maximumGlobal = 2)
        assertTrue(global.allow("a", 0) && global.allow("b", 0))
        assertFalse(global.allow("c", 0))
    }

    @Test
    fun replayWindowAcceptsEachSequenceOnceWithin64() {
        val window = RemoteReplayWindow()
        // Sequence 0 is refused. 8 passes after 10 because it is within 64 and unseen; after 100
        // the window covers 37..100, so 36 is refused and 37 accepted.
        assertFalse(window.accept(0))
        assertTrue(window.accept(10))
        assertFalse(window.accept(10))
        assertTrue(window.accept(8))
        assertFalse(window.mayAccept(8))
        assertTrue(window.accept(100))
        assertFalse(window.accept(36))
        assertTrue(window.accept(37))
    }

    @Test
    fun manualEndpointsParseHostPortAndBracketedV6() {
        assertEquals(RemoteManualEndpoint("192.0.2.5", 4000), parseRemoteManualEndpoint(" 192.0.2.5:4000 "))
        // Without a port the default LAN port is used; a bare IPv6 address and text with a
        // non-numeric port are taken whole as the host.
        assertEquals(RemoteManualEndpoint("pc.local", RemoteControllerService.DefaultLanPort), parseRemoteManualEndpoint("pc.local"))
        assertEquals(RemoteManualEndpoint("fe80::1", 5000), parseRemoteManualEndpoint("[fe80::1]:5000"))
        assertEquals(RemoteManualEndpoint("fe80::1", RemoteControllerService.DefaultLanPort), parseRemoteManualEndpoint("fe80::1"))
        assertEquals(RemoteManualEndpoint("host:abc", RemoteControllerService.DefaultLanPort), parseRemoteManualEndpoint("host:abc"))
        // Empty input, empty or unclosed brackets, text after the bracket, ports 0 and 70000 and a
        // missing host all yield null.
        listOf("", "[]", "[::1", "[::1]x", "host:0", "host:70000", ":80").forEach { assertNull(it, parseRemoteManualEndpoint(it)) }
    }

    @Test
    fun negotiationPicksTheHighestCommonVersion() {
        // Ranges 1..3 and 2..5 overlap at 2..3, so 3 is chosen; disjoint or inverted ranges give
        // null.
        assertEquals(3, negotiateRemoteProtocol(1, 3, 2, 5))
        assertNull(negotiateRemoteProtocol(1, 1, 2, 2))
        assertNull(negotiateRemoteProtocol(2, 1, 1, 2))
    }

    @Test
    fun inputPacketsAreSealedUnderTheSessionKey() {
        val session = RemoteInputSession.create(UUID.randomUUID())
        val state = RemoteControllerState(5, 99, XInputButtons.A or 0x10000, 300, 7, 40_000, -1, 0, 0, hostMenuRequested = true)
        val packet = RemoteInputPacketCodec.encode(session, state)
        assertEquals(RemoteControllerProtocol.InputPacketSize, packet.size)
        assertEquals(RemoteControllerProtocol.InputMagic, ByteBuffer.wrap(packet).int)
        assertEquals(state.normalized(), StandInHost.open(session, packet))
        // Changing one sealed byte or opening with a different key yields null.
        assertNull(StandInHost.open(session, packet.copyOf().also { it[40] = (it[40] + 1).toByte() }))
        assertNull(StandInHost.open(session.copy(key = ByteArray(32)), packet))
    }

    @Test
    fun latencyWindowGivesTheNearestRankP95OfItsLastSamples() {
        val window = RemoteLatencyWindow(capacity = 20)
        assertNull(window.p95Milliseconds())
        // A zero round trip is not recorded, so there is still no percentile.
        window.addRoundTripNanos(0)
        assertNull(window.p95Milliseconds())
        (1..20).forEach { window.addRoundTripNanos(it * 1_000_000L) }
        // Nearest rank over 1..20 ms is ceil(0.95 × 20) = 19, the 19th smallest, 19 ms; twenty 2
        // ms samples then push every older one out.
        assertEquals(19.0, window.p95Milliseconds()!!, 0.0)
        repeat(20) { window.addRoundTripNanos(2_000_000) }
        assertEquals(2.0, window.p95Milliseconds()!!, 0.0)
    }

    private fun signedHello(): RemoteHello {
        val pair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        // The certificate's SHA-256 fills both hash fields, and the signature covers the handshake
        // payload built from the same values passed to RemoteHello.
        val certificate = AndroidKeyStoreStandIn.selfSigned(pair, X500Principal("CN=test"), BigInteger.ONE, Date(0), Date(4_000_000_000_000)).encoded
        val hash = RemotePairingCode.sha256(certificate)
        val id = UUID.randomUUID()
        val nonce = ByteArray(32) { 9 }
        val payload = RemoteHandshakeProof.payload(1, 1, id, hash, hash, nonce, "Host")
        val signature = Signature.getInstance("SHA256withECDSA").run { initSign(pair.private); update(payload); sign() }
        return RemoteHello(1, 1, id, hash, hash, nonce, "Host", certificate, signature)
    }
}
