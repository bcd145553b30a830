/*
 * Tests a LAN session after it connects: heartbeat latency, rumble scaled by the setting and
 * renewed while the host holds its motors, slot changes stored on the trusted host, reconnecting
 * after a disconnect, a version range the app does not meet stopping retries, and filtering of NSD
 * results. There is no compose rule here; state is read from controllerClient and from shadows of
 * system services.
 */
package emu.x360mobile.controller

import android.os.Looper
import android.os.VibratorManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import emu.x360mobile.controller.shared.RemoteConnectionStatus
import emu.x360mobile.controller.shared.RemoteControllerService
import emu.x360mobile.controller.shared.RemoteTransportPreference
import java.net.InetAddress
import java.time.Duration
import emu.x360mobile.controller.shared.RemoteRumbleLevel
import emu.x360mobile.controller.stubs.NsdAnnouncer
import emu.x360mobile.controller.stubs.StandInHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w854dp-h480dp-land-mdpi")
class SessionFeedbackTest {
    @get:Rule val app = AppRule()
    private var host = StandInHost()

    @After
    fun closeHost() = host.close()

    private fun state() = app().controllerClient.state.value

    @Test
    fun heartbeatsShowTheLatency() {
        val port = host.listen(0)
        launchApp { preferences.manualHost = "127.0.0.1:$port" }.use {
            acceptPairingAndConnect()
            // latencyP95Ms stays null until heartbeats have produced a measurement, which must
            // then be positive.
            waitFor { state().latencyP95Ms != null }
            assertTrue(state().latencyP95Ms!! > 0.0)
        }
    }

    @Test
    fun hostRumbleVibratesScaledByTheSetting() {
        val port = host.listen(0)
        launchApp {
            preferences.manualHost = "127.0.0.1:$port"
            preferences.rumble = RemoteRumbleLevel.Medium
        }.use {
            acceptPairingAndConnect()
            val vibrator = shadowOf(app().getSystemService(VibratorManager::class.java)!!.defaultVibrator)
            // At Medium the expected pair is three fifths of each motor with the fraction dropped:
            // 40001 × 0.6 = 24000.6 becomes 24000, and 20000 becomes 12000.
            host.command("rumble 40001 20000")
            waitFor { app().controllerClient.rumble.value == (24000 to 12000) }
            waitFor { vibrator.isVibrating }
            // The host holds its motors: the 40 ms one-shot ends and the app vibrates again unasked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            waitFor(seconds = 2) { vibrator.isVibrating }
            host.command("rumble 0 0")
            waitFor { app().controllerClient.rumble.value == (0 to 0) }
            // Time is moved on both the main looper and the wall clock, so any pending vibration
            // ends before the check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(200)
            shadowOf(Looper.getMainLooper()).idle()
            assertFalse(vibrator.isVibrating)
            // With rumble Off, even a full-strength command must leave the value at 0 to 0; the
            // sleep gives the command time to arrive.
            app().preferences.rumble = RemoteRumbleLevel.Off
            host.command("rumble 65535 65535")
            Thread.sleep(300)
            assertEquals(0 to 0, app().controllerClient.rumble.value)
        }
    }

    @Test
    fun slotChangeLightsTheSlotAndIsKeptOnTheTrustedHost() {
        val port = host.listen(0)
        launchApp { preferences.manualHost = "127.0.0.1:$port" }.use {
            acceptPairingAndConnect()
            assertEquals(0, state().slot)
            // The slot sent by the host shows in the state and is also stored on the trusted host
            // record.
            host.command("slot 2")
            waitFor { state().slot == 2 }
            assertEquals(listOf(2), app().controllerClient.trustedHosts().map { it.slot })
        }
    }

    @Test
    fun disconnectEndsTheSessionAndTheAppConnectsAgain() {
        val port = host.listen(0)
        launchApp { preferences.manualHost = "127.0.0.1:$port" }.use {
            acceptPairingAndConnect()
            // The event log is cleared so that "session" can only come from the reconnect.
            host.events.clear()
            host.command("disconnect")
            waitFor { state().status != RemoteConnectionStatus.ConnectedLan }
            waitFor { state().status == RemoteConnectionStatus.ConnectedLan }
            assertTrue("session" in host.events)
        }
    }

    @Test
    fun hostNeedingANewerCompanionStopsRetryingUntilRestart() {
        // The host accepts only versions 2 to 3, which the app must fail, as the expected
        // "update_companion" error shows.
        host = StandInHost(minimumVersion = 2, maximumVersion = 3)
        val port = host.listen(0)
        launchApp { preferences.manualHost = "127.0.0.1:$port" }.use {
            waitFor { state().error == "update_companion" }
            assertEquals(RemoteConnectionStatus.Error, state().status)
            host.events.clear()
            // 1.5 seconds with no host events shows retrying has stopped; stop and start then
            // attempt once more and hit the same error.
            Thread.sleep(1500)
            assertTrue(host.events.isEmpty())
            app().controllerClient.stop()
            app().controllerClient.start()
            waitFor { state().error == "update_companion" }
        }
    }

    @Test
    fun nsdFindsTheHostWhenNoneIsTypedOrRemembered() {
        val port = host.listen(0)
        launchApp().use {
            // NsdAnnouncer is polled inside each wait, so its announcements are handled while the
            // app is searching.
            val nsd = NsdAnnouncer(app(), port)
            waitFor {
                nsd.poll()
                app().controllerClient.pairingRequest.value != null
            }
            acceptPairingAndConnect()
            assertEquals(RemoteConnectionStatus.ConnectedLan, state().status)
            waitFor { app().preferences.lastSuccessfulLanHost == "127.0.0.1:$port" }
        }
    }

    @Test
    fun discoveryIgnoresOtherServiceTypesAndPortZeroAndPrefersIpv4() {
        launchApp { preferences.transport = RemoteTransportPreference.Lan }.use {
            val nsd = shadowOf(app().getSystemService(NsdManager::class.java))
            waitFor { nsd.getDiscoveryListeners(RemoteControllerService.NsdType).orEmpty().isNotEmpty() }
            // The listener registered for the app's service type is driven by hand with found and
            // resolved callbacks.
            val listener = nsd.getDiscoveryListeners(RemoteControllerService.NsdType)!!.first()
            fun service(type: String) = NsdServiceInfo().apply { serviceType = type; serviceName = type }
            val other = service("_other._tcp.")
            listener.onServiceFound(other)
            // A service of another type is never resolved.
            assertTrue(nsd.getResolveListeners(other).orEmpty().isEmpty())
            val ours = service(RemoteControllerService.NsdType)
            listener.onServiceFound(ours)
            val resolver = nsd.getResolveListeners(ours)!!.single()
            val v6 = InetAddress.getByName("::1")
            val v4 = InetAddress.getByName("127.0.0.1")
            // A resolution with port 0 adds no endpoint.
            resolver.onServiceResolved(ours.apply { port = 0; hostAddresses = listOf(v4) })
            assertTrue(app().controllerClient.discoveredEndpoints.isEmpty())
            // With port 4000 and addresses given as v6 then v4, the endpoints are listed IPv4
            // first.
            resolver.onServiceResolved(ours.apply { port = 4000; hostAddresses = listOf(v6, v4) })
            assertEquals(listOf(v4, v6), app().controllerClient.discoveredEndpoints.map { it.address })
        }
    }
}
