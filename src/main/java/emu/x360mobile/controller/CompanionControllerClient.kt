/*
 * Keeps this device connected to a host as a remote controller, over TLS on the LAN or over
 * Bluetooth RFCOMM. start() launches a reconnect loop on an IO scope; each attempt gathers
 * candidates (saved, last successful and NSD-found LAN endpoints, or paired Bluetooth devices) and
 * runs the handshake in handleConnection. The handshake covers hello exchange, protocol
 * negotiation, certificate checks and a decision from both sides, then reads a session and wraps
 * the stream in a ClientConnection. Touch input enters through submit() into a state flow that the
 * connection's sender loop samples and sends over UDP or the control stream. Status, the pending
 * pairing request and rumble are exposed as state flows; lifecycleLock guards the swaps of scope
 * and activeConnection in start() and stop().
 */
package emu.x360mobile.controller

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.os.ParcelUuid
import android.os.Parcelable
import android.os.SystemClock
import android.util.Log

import emu.x360mobile.controller.shared.RemoteConnectionStatus
import emu.x360mobile.controller.shared.RemoteControlFrame
import emu.x360mobile.controller.shared.RemoteControlFrameCodec
import emu.x360mobile.controller.shared.RemoteControlPayloads
import emu.x360mobile.controller.shared.RemoteControlType
import emu.x360mobile.controller.shared.RemoteControllerProtocol
import emu.x360mobile.controller.shared.RemoteControllerService
import emu.x360mobile.controller.shared.RemoteControllerState
import emu.x360mobile.controller.shared.RemoteIdentityStore
import emu.x360mobile.controller.shared.RemoteInputPacketCodec
import emu.x360mobile.controller.shared.RemoteInputSession
import emu.x360mobile.controller.shared.RemoteLatencyWindow
import emu.x360mobile.controller.shared.RemotePairingAttemptLimiter
import emu.x360mobile.controller.shared.RemotePairingCode
import emu.x360mobile.controller.shared.RemotePairingRequest
import emu.x360mobile.controller.shared.RemoteTransport
import emu.x360mobile.controller.shared.RemoteTransportPreference
import emu.x360mobile.controller.shared.RemoteTrustedDeviceStore
import emu.x360mobile.controller.shared.TouchResolvedState
import emu.x360mobile.controller.shared.constantTimeEquals
import emu.x360mobile.controller.shared.negotiateRemoteProtocol
import emu.x360mobile.controller.shared.parseRemoteManualEndpoint
import emu.x360mobile.controller.shared.peerCertificateSha256
import emu.x360mobile.controller.shared.verifyRemoteHelloIdentity

import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.security.SecureRandom
import java.util.Arrays
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong

import javax.net.ssl.SSLSocket

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The identity and trust store are loaded once when the client is built; start() and stop() may be
 * called repeatedly, and each start creates a fresh coroutine scope.
 */
class CompanionControllerClient(
    context: Context,
    internal val preferences: CompanionPreferences,
) {
    private val app = context.applicationContext
    /**
     * The same identity serves every connection: its SSL context builds LAN sockets, and its
     * certificate hash goes into the hello and the pairing code.
     */
    private val identity = RemoteIdentityStore(
        app,
        "x360_companion_controller",
    ).loadOrCreate()
    internal val trustStore = RemoteTrustedDeviceStore(app, "companion")
    /**
     * Keyed by host id plus a certificate hash (see handleConnection); an untrusted host that is
     * refused here gets no prompt and no decision frame.
     */
    private val pairingLimiter = RemotePairingAttemptLimiter()
    /**
     * Held only by start() and stop(); handleConnection and ClientConnection.close() write
     * activeConnection without it.
     */
    private val lifecycleLock = Any()
    internal val mutableState = MutableStateFlow(CompanionConnectionState())
    private val mutablePairing = MutableStateFlow<RemotePairingRequest?>(null)
    internal val mutableRumble = MutableStateFlow(0 to 0)
    /**
     * Maps a host id to the deferred that its pairing wait suspends on; answerPairing and
     * handleConnection both remove entries while holding the map's own monitor.
     */
    private val pairingDecisions = linkedMapOf<UUID, CompletableDeferred<Boolean>>()
    /**
     * Conflated, so only the newest endpoint is kept; connectLan reads it only when it has no
     * other candidate.
     */
    internal val discovered =
        Channel<LanEndpoint>(Channel.CONFLATED)
    @Volatile private var scope: CoroutineScope? = null
    @Volatile private var activeConnection: ClientConnection? = null
    private var discoveryListener: NsdManager.DiscoveryListener? = null
    /**
     * Read as a snapshot at the start of each LAN attempt.
     */
    @Volatile internal var discoveredEndpoints: List<LanEndpoint> = emptyList()
    /**
     * Seeded from preferences; a missing, unparseable or unresolvable value gives null.
     */
    @Volatile private var lastSuccessfulLanEndpoint: LanEndpoint? =
        parseLanEndpoint(preferences.lastSuccessfulLanHost)
    /**
     * Holds only the newest input snapshot; the sender loop detects a change by comparing its
     * sequence.
     */
    private val pendingState = MutableStateFlow(
        RemoteControllerState.neutral(1),
    )
    /**
     * Shared by submit(), the sender loop and close(); every packet is restamped from it, so
     * resends and the final neutral packet also carry increasing numbers.
     */
    private val nextInputSequence = AtomicLong(1)
    /**
     * Long.MIN_VALUE means no discovery has run yet, which bypasses the cooldown check.
     */
    @Volatile private var lastBluetoothDiscoveryAtMs = Long.MIN_VALUE
    @Volatile private var cachedBluetoothHosts: List<BluetoothDevice> = emptyList()
    /**
     * Once set, the reconnect loop stops connecting and republishes this error; only start()
     * clears it, and start() runs only after stop() has cleared the scope.
     */
    @Volatile private var terminalError: String? = null

    val state: StateFlow<CompanionConnectionState> = mutableState.asStateFlow()
    val pairingRequest: StateFlow<RemotePairingRequest?> = mutablePairing.asStateFlow()
    val rumble: StateFlow<Pair<Int, Int>> = mutableRumble.asStateFlow()

    /**
     * The scope is created inside the lock, so two concurrent calls cannot both launch a loop.
     * Missing permissions make it return without publishing anything; reportMissingPermissions()
     * publishes that error.
     */
    fun start() {
        val launchScope = synchronized(lifecycleLock) {
            if (scope != null) {
                Log.i(LogTag, "Remote controller client already running")
                return
            }
            if (requiredPermissions().isNotEmpty()) {
                Log.w(LogTag, "Remote controller client not started: permissions missing")
                return
            }
            terminalError = null
            CoroutineScope(SupervisorJob() + Dispatchers.IO).also { scope = it }
        }
        Log.i(LogTag, "Remote controller client started with ${preferences.transport} transport")
        mutableState.value = CompanionConnectionState(
            status = RemoteConnectionStatus.Searching,
        )
        launchScope.launch {
            Log.i(LogTag, "Remote controller connection loop running")
            reconnectLoop()
        }
    }

    /**
     * Does not stop a running loop; the loop sees terminalError and keeps showing the error,
     * retrying nothing, until stop() and start() are called.
     */
    fun reportMissingPermissions() {
        terminalError = "permissions"
        mutableState.value = CompanionConnectionState(
            status = RemoteConnectionStatus.Error,
            error = "permissions",
        )
    }

    fun stop() {
        val oldScope: CoroutineScope?
        val connection: ClientConnection?
        synchronized(lifecycleLock) {
            oldScope = scope
            scope = null
            connection = activeConnection
            activeConnection = null
        }
        // Cancelled first, so the loop does not reconnect and restart discovery when the
        // connection closes.
        oldScope?.cancel()
        // Disconnect must go out before close(), because send() does nothing once the connection
        // is marked closed.
        connection?.send(RemoteControlType.Disconnect)
        connection?.close()
        stopDiscovery()
        mutableRumble.value = 0 to 0
        // Status returns to Searching, which also clears any Error shown before.
        mutableState.value = CompanionConnectionState(
            status = RemoteConnectionStatus.Searching,
        )
    }
    /**
     * Returns only the permissions not yet granted for the chosen transport: local network access
     * from SDK level 37 unless the transport is Bluetooth only, and Bluetooth scan and connect
     * from Android S unless it is LAN only. Auto can need all three. An empty result lets start()
     * proceed.
     */
    fun requiredPermissions(): Array<String> =
        buildList {
            if (
                Build.VERSION.SDK_INT >= 37 &&
                preferences.transport != RemoteTransportPreference.Bluetooth &&
                app.checkSelfPermission("android.permission.ACCESS_LOCAL_NETWORK") !=
                PackageManager.PERMISSION_GRANTED
            ) {
                add("android.permission.ACCESS_LOCAL_NETWORK")
            }
            if (
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                preferences.transport != RemoteTransportPreference.Lan
            ) {
                if (
                    app.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) !=
                    PackageManager.PERMISSION_GRANTED
                ) {
                    add(Manifest.permission.BLUETOOTH_SCAN)
                }
                if (
                    app.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) !=
                    PackageManager.PERMISSION_GRANTED
                ) {
                    add(Manifest.permission.BLUETOOTH_CONNECT)
                }
            }
        }.toTypedArray()

    fun answerPairing(clientId: UUID, accepted: Boolean) {
        // Removing and completing are tied, so a second answer or an unknown id completes nothing.
        synchronized(pairingDecisions) { pairingDecisions.remove(clientId) }?.complete(accepted)
        // Clears the visible request only if it still belongs to this host, so a newer request
        // from another host stays.
        if (mutablePairing.value?.clientId == clientId) mutablePairing.value = null
    }

    /**
     * Each call takes a new sequence, so the sender sees a change even when the values repeat; the
     * timestamp is replaced again when the packet is sent.
     */
    fun submit(state: TouchResolvedState) {
        val sequence = nextInputSequence.getAndIncrement()
        pendingState.value = RemoteControllerState(
            sequence = sequence,
            timestampNanos = System.nanoTime(),
            buttons = state.buttons,
            leftTrigger = state.leftTrigger,
            rightTrigger = state.rightTrigger,
            thumbLX = state.thumbLX,
            thumbLY = state.thumbLY,
            thumbRX = state.thumbRX,
            thumbRY = state.thumbRY,
            hostMenuRequested = state.pauseRequested,
        )
    }

    /**
     * Every host is untrusted and the live link is closed, so the next attempt has to pair again.
     */
    fun revokeAllHosts() {
        trustStore.all().forEach { trustStore.remove(it.clientId) }
        activeConnection?.close()
    }

    /**
     * Forces Bluetooth, drops the saved address and resets the cache and cooldown, so the
     * restarted loop runs paired-host discovery at once.
     */
    fun findPairedBluetoothHost() {
        preferences.transport = RemoteTransportPreference.Bluetooth
        preferences.preferredBluetoothAddress = ""
        cachedBluetoothHosts = emptyList()
        lastBluetoothDiscoveryAtMs = Long.MIN_VALUE
        Log.i(LogTag, "Cleared Bluetooth host selection; starting paired-host discovery")
        stop()
        start()
    }

    fun trustedHosts(): List<RemoteTrustedDeviceStore.TrustedDevice> =
        trustStore.all().sortedWith(TrustedHostComparator())

    /**
     * Empty when the connect permission is missing on Android S and later, or when there is no
     * adapter. Blank names get a generic label, and the list is sorted using a case-insensitive
     * order.
     */
    fun bondedBluetoothHosts(): List<BondedBluetoothHost> {
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            app.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) !=
            PackageManager.PERMISSION_GRANTED
        ) return emptyList()
        val manager = app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val adapter = manager.adapter ?: return emptyList()
        return adapter.bondedDevices.asSequence()
            .filter { it.bondState == BluetoothDevice.BOND_BONDED }
            .map { device ->
                BondedBluetoothHost(
                    name = device.name?.takeIf(String::isNotBlank) ?: "Bluetooth device",
                    address = device.address,
                    isX360MobileHost = device.hasX360MobileService(),
                )
            }
            .sortedWith(BondedBluetoothHostComparator(String.CASE_INSENSITIVE_ORDER))
            .toList()
    }

    fun revokeHost(clientId: UUID) {
        trustStore.remove(clientId)
        // Closes the link only when it belongs to the revoked host.
        if (activeConnection?.hostId == clientId) activeConnection?.close()
    }

    /**
     * Backoff grows by 500 ms per failed attempt and is capped at 5 s: attempts 1, 2 and 3 wait
     * 0.5, 1 and 1.5 s, and from attempt 10 on every wait is 5 s. A successful connection resets
     * the count, so the next attempt starts at once and shows Searching.
     */
    private suspend fun reconnectLoop() {
        var attempt = 0
        while (currentCoroutineContext().isActive) {
            // Terminal errors, such as a protocol mismatch or missing permissions, stop connection
            // attempts for as long as this loop runs.
            if (terminalError != null) {
                mutableState.value = CompanionConnectionState(
                    status = RemoteConnectionStatus.Error,
                    error = terminalError,
                )
                delay(5_000)
                continue
            }
            mutableState.value = CompanionConnectionState(
                status = if (attempt == 0) RemoteConnectionStatus.Searching else RemoteConnectionStatus.Reconnecting,
            )
            val connected = when (preferences.transport) {
                RemoteTransportPreference.Lan -> connectLan()
                RemoteTransportPreference.Bluetooth -> connectBluetooth()
                // Auto tries LAN first and Bluetooth only when no LAN endpoint connected, and not
                // once stop() has cancelled the loop.
                RemoteTransportPreference.Auto -> connectLan() || currentCoroutineContext().isActive && connectBluetooth()
            }
            if (!connected) {
                attempt += 1
                delay((attempt * 500L).coerceAtMost(5_000L))
            } else {
                attempt = 0
            }
        }
    }

    /**
     * Candidates keep their order and drop duplicates: saved manual host, then last success, then
     * discovered endpoints. Only when none are known does it wait up to 3 s for one discovery
     * result. It returns true at the first endpoint that reaches a session.
     */
    private suspend fun connectLan(): Boolean {
        startDiscovery()
        val candidates = linkedSetOf<LanEndpoint>()
        parseLanEndpoint(preferences.manualHost)?.let(candidates::add)
        lastSuccessfulLanEndpoint?.let(candidates::add)
        candidates.addAll(discoveredEndpoints)
        if (candidates.isEmpty()) {
            withTimeoutOrNull(3_000) { discovered.receive() }?.let(candidates::add)
        }
        for (endpoint in candidates) {
            if (connectLanEndpoint(endpoint)) return true
        }
        return false
    }

    private suspend fun connectLanEndpoint(endpoint: LanEndpoint): Boolean {
        val socket = try {
            identity.sslContext.socketFactory.createSocket() as SSLSocket
        } catch (e: CancellationException) {
            // Rethrown so that stop() cancelling the scope is not taken as an ordinary failure.
            throw e
        } catch (error: Exception) {
            Log.i(LogTag, "Unable to create LAN socket: ${error::class.java.simpleName}")
            return false
        }
        return try {
            // The read timeout stays on the socket after the handshake, so a host silent for 4 s
            // ends the session with an exception, logged below as ended. Only the wait for the
            // host's pairing decision takes up to 60 s.
            socket.connect(InetSocketAddress(endpoint.address, endpoint.port), 3_000)
            socket.soTimeout = LanReadTimeoutMs
            socket.startHandshake()
            // Hash of the certificate the host actually presented; handleConnection checks it
            // against the hash the host claims in its hello.
            val certificate = peerCertificateSha256(socket.session)
            handleConnection(
                socket.inputStream,
                socket.outputStream,
                RemoteTransport.Lan,
                certificate,
                endpoint.address,
                socket,
            ) {
                // Runs only after a full handshake and session, so only an endpoint that really
                // paired is remembered and persisted.
                lastSuccessfulLanEndpoint = endpoint
                preferences.lastSuccessfulLanHost = endpoint.persistedValue()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (error: Exception) {
            Log.i(LogTag, "LAN connection to ${endpoint.logValue()} ended: ${error::class.java.simpleName}")
            false
        } finally {
            // Closed even after success, because the session has already ended when
            // handleConnection returns.
            runCatching { socket.close() }
        }
    }

    /**
     * A saved address is tried alone; if the adapter rejects it, discovery runs instead. Devices
     * are tried in order and the first to finish a session wins; an auto-found winner is saved as
     * the preferred address.
     */
    private suspend fun connectBluetooth(): Boolean {
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            app.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) !=
            PackageManager.PERMISSION_GRANTED
        ) return false
        val manager = app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val adapter = manager.adapter ?: return false
        val manualAddress = preferences.preferredBluetoothAddress.takeIf { it.isNotBlank() }
        val manualDevice = manualAddress?.let { address ->
            runCatching { adapter.getRemoteDevice(address) }.getOrNull()
        }
        val devices = manualDevice?.let(::listOf) ?: discoverPairedX360MobileHosts(adapter).also {
            if (it.size > 1) {
                Log.i(LogTag, "Checking ${it.size} paired X360 Mobile Bluetooth hosts")
            }
        }
        Log.i(LogTag, "Bluetooth host candidates: ${devices.size}")
        for (device in devices) {
            val socket = runCatching {
                device.createRfcommSocketToServiceRecord(RemoteControllerService.BluetoothUuid)
            }.getOrNull() ?: continue
            val result = try {
                socket.connect()
                // A null certificate skips the TLS binding check, and a null UDP target makes
                // input travel as frames on this stream.
                handleConnection(socket.inputStream, socket.outputStream, RemoteTransport.Bluetooth, null, null, socket) { }
            } catch (e: CancellationException) {
                // Closed here because a successful path leaves the socket to the connection, so no
                // finally block is used.
                runCatching { socket.close() }
                throw e
            } catch (error: Exception) {
                Log.i(LogTag, "Bluetooth connection ended: ${error::class.java.simpleName}")
                false
            }
            if (result) {
                if (manualDevice == null) {
                    preferences.preferredBluetoothAddress = device.address
                    Log.i(LogTag, "Automatically connected to paired X360 Mobile Bluetooth host")
                }
                return true
            }
            runCatching { socket.close() }
            // When the saved device fails, it is forgotten and the cooldown reset, so the next
            // attempt rediscovers hosts.
            if (manualDevice?.address == device.address) {
                preferences.preferredBluetoothAddress = ""
                cachedBluetoothHosts = emptyList()
                lastBluetoothDiscoveryAtMs = Long.MIN_VALUE
                Log.w(LogTag, "Forgot unavailable Bluetooth host; rediscovery will run next")
            }
        }
        return false
    }

    /**
     * First keeps bonded devices whose cached UUIDs include the service. If none match, it
     * requests fresh SDP records and collects ACTION_UUID answers for 3.5 s. If still none match,
     * it falls back to bonded phones and computers. Results are cached for 20 s: after discovery
     * at 100 000 ms, a call at 115 000 returns the cache and a call at 120 000 discovers again.
     */
    private suspend fun discoverPairedX360MobileHosts(adapter: BluetoothAdapter): List<BluetoothDevice> {
        val bonded = adapter.bondedDevices.filter {
            it.bondState == BluetoothDevice.BOND_BONDED
        }
        if (bonded.isEmpty()) return emptyList()
        val now = SystemClock.elapsedRealtime()
        if (
            lastBluetoothDiscoveryAtMs != Long.MIN_VALUE &&
            now - lastBluetoothDiscoveryAtMs < BluetoothServiceDiscoveryCooldownMs
        ) return cachedBluetoothHosts
        // Stamped before discovering, so a discovery that is cancelled still starts the cooldown.
        lastBluetoothDiscoveryAtMs = now
        val selected = linkedMapOf<String, BluetoothDevice>()
        bonded.filter { it.hasX360MobileService() }
            .forEach { selected[it.address] = it }
        if (selected.isNotEmpty()) {
            cachedBluetoothHosts = selected.values.toList()
            return cachedBluetoothHosts
        }
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action != BluetoothDevice.ACTION_UUID) return
                val device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<Parcelable>(BluetoothDevice.EXTRA_DEVICE) as? BluetoothDevice
                } ?: return
                val uuids = @Suppress("DEPRECATION")
                intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID)
                    ?.filterIsInstance<ParcelUuid>() ?: emptyList()
                val hasService = uuids.any { it.uuid == RemoteControllerService.BluetoothUuid } ||
                    device.hasX360MobileService()
                // Answers for devices outside the bonded snapshot are ignored.
                if (bonded.none { it.address == device.address }) return
                if (hasService) {
                    selected[device.address] = device
                }
            }
        }
        val filter = IntentFilter(BluetoothDevice.ACTION_UUID)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                app.registerReceiver(receiver, filter)
            }
            for (device in bonded) {
                runCatching { device.fetchUuidsWithSdp() }
            }
            // Fixed wait; answers arriving after it are lost because the receiver is then
            // unregistered.
            delay(BluetoothServiceDiscoveryWaitMs)
        } finally {
            // Wrapped because registration itself may have failed.
            runCatching { app.unregisterReceiver(receiver) }
        }
        // Fallback for hosts whose SDP records do not show the service UUID; each one is still
        // probed by an RFCOMM connect.
        if (selected.isEmpty()) {
            bonded.filter { it.isPlausibleHostDevice() }.forEach { device ->
                selected[device.address] = device
            }
            if (selected.isNotEmpty()) {
                Log.i(
                    LogTag,
                    "No RFCOMM UUID advertised; checking ${selected.size} paired host candidate(s)",
                )
            }
        }
        cachedBluetoothHosts = selected.values.toList()
        return cachedBluetoothHosts
    }

    /**
     * Uses the device's cached UUID list; a null list counts as no service.
     */
    private fun BluetoothDevice.hasX360MobileService(): Boolean =
        uuids.orEmpty().any { it.uuid == RemoteControllerService.BluetoothUuid }

    /**
     * A null device class counts as implausible.
     */
    private fun BluetoothDevice.isPlausibleHostDevice(): Boolean {
        val major = bluetoothClass?.majorDeviceClass
        return major == BluetoothClass.Device.Major.PHONE ||
            major == BluetoothClass.Device.Major.COMPUTER
    }

    /**
     * Runs the handshake in a fixed order: own hello, host hello, identity check, version
     * negotiation, certificate binding, trust lookup or local prompt, decision exchange, trust
     * storage, session frame, then the connection. Any failed step returns false; true means a
     * session was set up and has run.
     */
    private suspend fun handleConnection(
        input: InputStream,
        output: OutputStream,
        transport: RemoteTransport,
        transportCertificate: ByteArray?,
        udpTarget: InetAddress?,
        closable: Closeable,
        onLanConnected: () -> Unit,
    ): Boolean {
        // A fresh random nonce per attempt goes into the pairing code, so every code belongs to
        // one handshake.
        val nonce = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val hello = identity.createHello(nonce, "X360 Companion on ${Build.MODEL}")
        RemoteControlFrameCodec.write(
            output,
            RemoteControlFrame(
                RemoteControlType.Hello,
                1,
                RemoteControlPayloads.encodeHello(hello),
            ),
        )
        // A different first frame, end of stream or an undecodable hello ends the attempt.
        val host = RemoteControlFrameCodec.read(input)
            ?.takeIf { it.type == RemoteControlType.Hello }
            ?.payload
            ?.let(RemoteControlPayloads::decodeHello)
            ?: return false
        if (!verifyRemoteHelloIdentity(host)) return false
        // This companion supports protocol version 1 only.
        val agreedVersion = negotiateRemoteProtocol(
            RemoteControllerProtocol.MinimumVersion,
            RemoteControllerProtocol.Version,
            host.minimumVersion,
            host.maximumVersion,
        )
        // With this side at version 1 and a host whose minimum is 2, the error is
        // update_companion; any other mismatch reads update_host. The error is also made terminal,
        // so the loop stops retrying.
        if (agreedVersion == null) {
            mutableState.value = CompanionConnectionState(
                status = RemoteConnectionStatus.Error,
                error = if (RemoteControllerProtocol.Version < host.minimumVersion) "update_companion" else "update_host",
            )
            terminalError = mutableState.value.error
            return false
        }
        // On LAN the certificate presented in TLS must be the one the host claims; Bluetooth
        // passes null and skips this check.
        if (
            transportCertificate != null &&
            !constantTimeEquals(transportCertificate, host.transportCertificateSha256)
        ) return false
        // A known host id with a different certificate counts as untrusted, so it goes through
        // pairing again and is then stored under the new hash.
        val trusted = trustStore.get(host.clientId)
            ?.takeIf { constantTimeEquals(it.certificateSha256, host.certificateSha256) }
        val locallyAccepted = if (trusted != null) true else {
            // Arrays.hashCode depends on content, so the same id with a different certificate is
            // limited under a separate key.
            val rateKey = "${host.clientId}:${Arrays.hashCode(host.certificateSha256)}"
            if (!pairingLimiter.allow(rateKey)) return false
            mutableState.value = CompanionConnectionState(status = RemoteConnectionStatus.Pairing)
            val request = RemotePairingRequest(
                host.clientId,
                host.displayName,
                RemotePairingCode.create(
                    identity.certificateSha256,
                    host.certificateSha256,
                    nonce,
                    host.nonce,
                ),
                transport,
            )
            // Registered before the request is published, so an answer right after publication
            // finds its deferred.
            val pendingDecision = CompletableDeferred<Boolean>()
            synchronized(pairingDecisions) { pairingDecisions[host.clientId] = pendingDecision }
            mutablePairing.value = request
            // A timeout after 60 s gives null, which counts as a rejection, the same as a denial.
            // An unanswered or cancelled request is withdrawn.
            try {
                withTimeoutOrNull(RemoteControllerService.PairingTimeoutMs) { awaitLocalDecision(pendingDecision) } == true
            } finally {
                // The two-argument remove drops only this attempt's deferred, never a newer one
                // for the same host.
                synchronized(pairingDecisions) { pairingDecisions.remove(host.clientId, pendingDecision) }
                if (mutablePairing.value === request) mutablePairing.value = null
            }
        }
        // Sent even on rejection, so the host learns the result; the payload is one byte, 1 for
        // accept and 0 for reject.
        RemoteControlFrameCodec.write(
            output,
            RemoteControlFrame(
                RemoteControlType.PairingDecision,
                2,
                byteArrayOf(if (locallyAccepted) 1 else 0),
            ),
        )
        // The host's user may take as long to decide as this one, longer than the LAN read timeout.
        (closable as? Socket)?.soTimeout = RemoteControllerService.PairingTimeoutMs.toInt()
        // Counts as accepted only for a PairingDecision frame of exactly one byte equal to 1;
        // anything else, including end of stream, is a rejection.
        val hostDecision = RemoteControlFrameCodec.read(input)
            ?.takeIf { it.type == RemoteControlType.PairingDecision }
            ?.payload
            ?.singleOrNull() == 1.toByte()
        (closable as? Socket)?.soTimeout = LanReadTimeoutMs
        // Both sides must accept, even for a host already trusted here; the host's reply is read
        // before this check so that both decisions are exchanged.
        if (!locallyAccepted || !hostDecision) return false
        // New trust is stored only after both sides accepted.
        if (trusted == null) {
            trustStore.put(
                RemoteTrustedDeviceStore.TrustedDevice(
                    host.clientId,
                    host.displayName,
                    host.certificateSha256,
                    -1,
                ),
            )
        }
        // The session frame must come straight after the decisions.
        val session = RemoteControlFrameCodec.read(input)
            ?.takeIf { it.type == RemoteControlType.Session }
            ?.payload
            ?.let(RemoteControlPayloads::decodeSession)
            ?: return false
        val connection = ClientConnection(
            host.clientId,
            host.displayName,
            transport,
            session.session,
            session.slot,
            session.udpPort,
            udpTarget,
            input,
            output,
            closable,
        )
        // Published so that stop() and the revoke methods can close it; this write happens outside
        // lifecycleLock.
        activeConnection = connection
        mutableState.value = CompanionConnectionState(
            status = if (transport == RemoteTransport.Lan) {
                RemoteConnectionStatus.ConnectedLan
            } else {
                RemoteConnectionStatus.ConnectedBluetooth
            },
            slot = session.slot,
            transport = transport,
            hostName = host.displayName,
        )
        // Runs after the connected state is published.
        onLanConnected()
        connection.runConnection(this)
        // True once a session was set up, however it later ended, so the reconnect loop resets its
        // backoff.
        return true
    }
    private fun startDiscovery() {
        // Idempotent while a listener is registered; a failed start clears the field, so the next
        // LAN attempt tries again.
        if (discoveryListener != null) return
        val nsd = app.getSystemService(Context.NSD_SERVICE) as NsdManager
        val listener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) = Unit
            override fun onServiceFound(info: NsdServiceInfo) {
                // Results of other service types are ignored.
                if (info.serviceType != RemoteControllerService.NsdType) return
                @Suppress("DEPRECATION")
                nsd.resolveService(info, ServiceResolveListener(this@CompanionControllerClient))
            }
            override fun onServiceLost(info: NsdServiceInfo) = Unit
            override fun onDiscoveryStopped(serviceType: String) = Unit
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                stopDiscovery()
            }
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
        }
        discoveryListener = listener
        runCatching {
            nsd.discoverServices(
                RemoteControllerService.NsdType,
                NsdManager.PROTOCOL_DNS_SD,
                listener,
            )
        }
    }

    private fun stopDiscovery() {
        val listener = discoveryListener ?: return
        // Cleared before stopping, so repeated or concurrent calls do nothing.
        discoveryListener = null
        runCatching {
            (app.getSystemService(Context.NSD_SERVICE) as NsdManager).stopServiceDiscovery(listener)
        }
    }

    /**
     * Null, unparseable or unresolvable input gives null; resolving a host name can run a DNS
     * lookup on the calling thread.
     */
    private fun parseLanEndpoint(value: String?): LanEndpoint? {
        val endpoint = parseRemoteManualEndpoint(value ?: return null) ?: return null
        return runCatching {
            LanEndpoint(InetAddress.getByName(endpoint.host), endpoint.port)
        }.getOrNull()
    }

    /**
     * Owns the streams after the handshake. On LAN, input goes as UDP datagrams to the host
     * address and session port; on Bluetooth it goes as InputState frames on the stream.
     * outputLock serialises frame writes with close().
     */
    internal inner class ClientConnection(
        val hostId: UUID,
        val hostName: String,
        val transport: RemoteTransport,
        val session: RemoteInputSession,
        @Volatile var slot: Int,
        val udpPort: Int,
        val hostAddress: InetAddress?,
        val input: InputStream,
        val output: OutputStream,
        private val closer: Closeable,
    ) : Closeable {
        @Volatile var closed = false
        private val outputLock = Any()
        /**
         * Starts at 4 because handleConnection already sent frames numbered 1 and 2 on this
         * stream.
         */
        private val controlSequence = AtomicLong(4)
        /**
         * Created when the connection is built, bound to a free local port, and only on LAN.
         */
        private val udp: DatagramSocket? =
            if (transport == RemoteTransport.Lan) DatagramSocket() else null
        val latency = RemoteLatencyWindow()

        /**
         * Reads control frames until end of stream, a Disconnect frame or close; any other frame
         * is ignored. The finally block cancels the sender and closes on every exit, including
         * exceptions.
         */
        suspend fun run() {
            coroutineScope {
                val sender = launch { sendInputLoop() }
                try {
                    while (!closed && isActive) {
                        val frame = RemoteControlFrameCodec.read(input) ?: break
                        if (frame.type == RemoteControlType.Disconnect) break
                    }
                } finally {
                    sender.cancel()
                    close()
                }
            }
        }

        /**
         * The pause between checks is 1000 ms divided by the maximum rate, so 120 Hz would give 8
         * ms; the lower bound of 1 stops rates above 1000 Hz from giving a busy loop.
         */
        suspend fun sendInputLoop() {
            val interval = (1_000L / RemoteControllerProtocol.MaximumInputRateHz).coerceAtLeast(1L)
            var lastSequence = -1L
            var lastSentAt = 0L
            while (!closed && currentCoroutineContext().isActive) {
                // Only the newest state is read, so submits between two checks collapse into one
                // packet.
                val state = pendingState.value
                val now = System.nanoTime()
                // Send on change, and resend the current state at least every 50 ms.
                if (state.sequence != lastSequence || now - lastSentAt >= RemoteControllerProtocol.SnapshotIntervalMs * 1_000_000L) {
                    val packet = RemoteInputPacketCodec.encode(
                        session,
                        state.copy(
                            sequence = nextInputSequence.getAndIncrement(),
                            timestampNanos = now,
                        ),
                    )
                    if (transport == RemoteTransport.Lan) {
                        val target = hostAddress
                        // No datagram is sent without a target or a positive port, yet the state
                        // still counts as sent.
                        if (target != null && udpPort > 0) {
                            udp?.send(DatagramPacket(packet, packet.size, target, udpPort))
                        }
                    } else {
                        // Goes through send(), which closes the connection if the write fails.
                        send(RemoteControlType.InputState, packet)
                    }
                    lastSequence = state.sequence
                    lastSentAt = now
                }
                delay(interval)
            }
        }

        /**
         * Does nothing after close and never throws; a failed write closes the connection.
         */
        fun send(type: RemoteControlType, payload: ByteArray = ByteArray(0)) {
            synchronized(outputLock) {
                if (closed) return
                runCatching {
                    RemoteControlFrameCodec.write(
                        output,
                        RemoteControlFrame(type, controlSequence.getAndIncrement(), payload),
                    )
                }.onFailure { close() }
            }
        }

        override fun close() {
            synchronized(outputLock) {
                // Idempotent: a second call returns here, so the neutral packet and the closes
                // happen once.
                if (closed) return
                closed = true
                // Tell the host to release all inputs before the link goes away.
                val neutral = RemoteControllerState.neutral(nextInputSequence.getAndIncrement())
                runCatching {
                    val packet = RemoteInputPacketCodec.encode(session, neutral)
                    // The neutral state goes by UDP on LAN when a target exists and otherwise as a
                    // frame on the stream; its failure is ignored so closing continues.
                    if (transport == RemoteTransport.Lan && hostAddress != null && udpPort > 0) {
                        udp?.send(DatagramPacket(packet, packet.size, hostAddress, udpPort))
                    } else {
                        RemoteControlFrameCodec.write(
                            output,
                            RemoteControlFrame(
                                RemoteControlType.InputState,
                                controlSequence.getAndIncrement(),
                                packet,
                            ),
                        )
                    }
                }
                runCatching { udp?.close() }
                runCatching { closer.close() }
            }
            // Cleared only if this is still the active connection, so a newer one is not dropped.
            if (activeConnection === this) activeConnection = null
            mutableRumble.value = 0 to 0
        }
    }

    /**
     * persistedValue strips any IPv6 zone suffix after '%' and wraps IPv6 hosts in brackets, so
     * the port separator stays unambiguous, and it is written in a form parseLanEndpoint reads
     * back.
     */
    internal data class LanEndpoint(
        val address: InetAddress,
        val port: Int,
    ) {
        fun persistedValue(): String {
            val host = address.hostAddress.orEmpty().substringBefore('%')
            return if (':' in host) "[$host]:$port" else "$host:$port"
        }

        fun logValue(): String = persistedValue()
    }

    private companion object {
        const val LogTag = "X360Companion"
        /**
         * Read timeout for the LAN socket outside the pairing wait.
         */
        const val LanReadTimeoutMs = 4_000
        /**
         * Time spent collecting SDP answers in one discovery.
         */
        const val BluetoothServiceDiscoveryWaitMs = 3_500L
        /**
         * Minimum time between Bluetooth discoveries; within it the cached hosts are reused.
         */
        const val BluetoothServiceDiscoveryCooldownMs = 20_000L
    }
}
