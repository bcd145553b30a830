package emu.x360mobile.controller

import android.view.MotionEvent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import emu.x360mobile.controller.shared.RemoteConnectionStatus
import emu.x360mobile.controller.shared.SharedTouchOverlayView
import emu.x360mobile.controller.shared.TouchLayoutDisplayGeometry
import emu.x360mobile.controller.shared.TouchLayouts
import emu.x360mobile.controller.shared.XInputButtons
import emu.x360mobile.controller.stubs.StandInHost
import emu.x360mobile.controller.stubs.touch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w854dp-h480dp-land-mdpi")
class LanConnectionTest {
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private var host = StandInHost()

    @After
    fun closeHost() = host.close()

    private fun connected() = app().controllerClient.state.value.status == RemoteConnectionStatus.ConnectedLan

    private fun nextEvent(): String = checkNotNull(host.events.poll(15, TimeUnit.SECONDS))

    @Test
    fun typedHostPairsWithTheSameCodeAndIsRememberedAndTrusted() {
        // listen(0) binds a free port and returns it, and the manual host is built from it.
        val port = host.listen(0)
        // The padded value must still connect, and the remembered host is later compared without
        // spaces.
        launchApp { preferences.manualHost = " 127.0.0.1:$port " }.use {
            waitFor { app().controllerClient.pairingRequest.value != null }
            // The host logs "code <digits>"; the dialog must show the same code.
            compose.onNodeWithText(nextEvent().removePrefix("code ")).assertExists()
            compose.onNodeWithText("Accept").performClick()
            waitFor { connected() }
            assertEquals("session", nextEvent())
            compose.onNodeWithText("Connected (LAN)").assertExists()
            compose.onNodeWithText(host.name).assertExists()
            assertEquals(listOf(host.name), app().controllerClient.trustedHosts().map { it.displayName })
            waitFor { app().preferences.lastSuccessfulLanHost == "127.0.0.1:$port" }
        }
        // Next start with no typed host: the remembered one, and no pairing dialog for a trusted host.
        app().preferences.manualHost = ""
        val client = CompanionControllerClient(app(), app().preferences)
        client.start()
        waitFor { client.state.value.status == RemoteConnectionStatus.ConnectedLan }
        assertNull(client.pairingRequest.value)
        client.stop()
    }

    @Test
    fun hostUserTakingLongerThanTheReadTimeoutToAcceptStillPairs() {
        // The host waits five seconds before deciding, which the test name puts beyond the
        // client's read timeout.
        host = StandInHost(decisionDelayMs = 5_000)
        val port = host.listen(0)
        launchApp { preferences.manualHost = "127.0.0.1:$port" }.use {
            acceptPairingAndConnect()
            assertTrue(connected())
        }
    }

    @Test
    fun deniedPairingIsToldToTheHostAndTheFourthAttemptIsRefused() {
        val port = host.listen(0)
        launchApp { preferences.manualHost = "127.0.0.1:$port" }.use {
            // Each of three denials produces a code event and then a refusal at the host. The
            // fourth attempt is refused without any dialog, and no host ends up trusted.
            repeat(3) {
                waitFor { app().controllerClient.pairingRequest.value != null }
                compose.onNodeWithText("Deny").performClick()
                assertTrue(nextEvent().startsWith("code "))
                assertEquals("refused", nextEvent())
            }
            assertTrue(nextEvent().startsWith("code "))
            assertEquals("refused", nextEvent())
            assertNull(app().controllerClient.pairingRequest.value)
            assertTrue(app().controllerClient.trustedHosts().isEmpty())
        }
    }

    @Test
    fun hostWhoseTlsCertificateIsNotTheOneItsHelloNamesIsNotConnected() {
        // The host presents a TLS certificate other than the one its hello names; it is refused
        // before any pairing dialog appears.
        host = StandInHost(mismatchedTls = true)
        val port = host.listen(0)
        launchApp { preferences.manualHost = "127.0.0.1:$port" }.use {
            assertTrue(nextEvent().startsWith("code "))
            assertEquals("refused", nextEvent())
            assertNull(app().controllerClient.pairingRequest.value)
            assertTrue(!connected())
        }
    }

    @Test
    fun touchesReachTheHostAndLiftingReleasesThem() {
        val port = host.listen(0)
        launchApp { preferences.manualHost = "127.0.0.1:$port" }.use { scenario ->
            waitFor { app().controllerClient.pairingRequest.value != null }
            compose.onNodeWithText("Accept").performClick()
            waitFor { connected() }
            compose.waitForIdle()
            val activity = scenario.activity()
            val overlay = activity.window.decorView.find<SharedTouchOverlayView>()
            val layout = TouchLayouts.xbox360Standard()
            // Puts a finger down at a control's centre, shifted dx pixels right; the stick uses
            // this to produce a positive thumbLX.
            fun hold(id: String, dx: Float = 0f) {
                val (x, y) = TouchLayoutDisplayGeometry.center(layout, layout.controls.first { it.id == id }, overlay.width.toFloat(), overlay.height.toFloat())
                touch(activity, MotionEvent.ACTION_DOWN, x + dx, y)
            }
            // Drains input frames until one satisfies check; a 10-second gap fails through
            // checkNotNull.
            fun received(check: (emu.x360mobile.controller.shared.RemoteControllerState) -> Boolean) {
                while (true) if (check(checkNotNull(host.inputs.poll(10, TimeUnit.SECONDS)))) return
            }
            // Lifts at 0,0 and waits for a neutral frame: no buttons, no left trigger, centred
            // stick and no host-menu flag.
            fun lift() {
                touch(activity, MotionEvent.ACTION_UP, 0f, 0f)
                received { it.buttons == 0 && it.leftTrigger == 0 && it.thumbLX == 0 && !it.hostMenuRequested }
            }
            hold("a"); received { it.buttons == XInputButtons.A }; lift()
            hold("left_stick", dx = 30f); received { it.thumbLX > 0 }; lift()
            // A held trigger is expected at its full value of 255.
            hold("lt"); received { it.leftTrigger == 255 }; lift()
            hold("du"); received { it.buttons == XInputButtons.DpadUp }; lift()
            // The pause control sets the host-menu flag rather than a button bit.
            hold("pause"); received { it.hostMenuRequested }; lift()
        }
    }
}
