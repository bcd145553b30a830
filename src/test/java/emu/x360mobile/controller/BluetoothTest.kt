/*
 * Drives the app under Robolectric against a StandInHost reached through BluetoothRadio. The tests
 * cover an RFCOMM session carrying touch input, a pairing ended by screen-off, Auto ending up on
 * Bluetooth, the settings list of Bluetooth hosts, the order in which bonded devices are tried,
 * and forgetting a failed preferred host. Every test builds its app through launch, which sets the
 * transport preference and creates the radio with its bonded devices, so the lateinit radio is set
 * by the time close shuts both radio and host. Results are awaited by polling app state, the
 * host's events and inputs queues, and shadow counters.
 */
package emu.x360mobile.controller

import android.app.Activity
import android.app.PendingIntent
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.companion.CompanionDeviceManager
import android.content.Intent
import android.os.ParcelUuid
import android.view.MotionEvent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import emu.x360mobile.controller.shared.RemoteConnectionStatus
import emu.x360mobile.controller.shared.RemoteControllerService
import emu.x360mobile.controller.shared.RemoteTransportPreference
import emu.x360mobile.controller.shared.SharedTouchOverlayView
import emu.x360mobile.controller.shared.TouchLayoutDisplayGeometry
import emu.x360mobile.controller.shared.TouchLayouts
import emu.x360mobile.controller.shared.XInputButtons
import emu.x360mobile.controller.stubs.BluetoothRadio
import emu.x360mobile.controller.stubs.StandInHost
import emu.x360mobile.controller.stubs.touch
import java.io.IOException
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w854dp-h480dp-land-mdpi")
class BluetoothTest {
    /**
     * AppRule is ordered outside the compose rule, so it wraps the compose rule's setup and
     * teardown.
     */
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    /**
     * Kept as a var so a test can swap in a differently built host before launch, as the
     * failed-preferred-host test does.
     */
    private var host = StandInHost()
    private lateinit var radio: BluetoothRadio

    @After
    fun close() {
        radio.close()
        host.close()
    }

    private fun state() = app().controllerClient.state.value

    /**
     * Runs inside launchApp's setup block: it stores the transport preference and lets the
     * caller's bond calls register devices on a radio wired to the current host.
     */
    private fun launch(transport: RemoteTransportPreference, bond: BluetoothRadio.() -> Unit) = launchApp {
        preferences.transport = transport
        radio = BluetoothRadio(this, host).apply(bond)
    }

    @Test
    fun connectsOverRfcommAndSendsInputAsFrames() {
        launch(RemoteTransportPreference.Bluetooth) { bond("Stand-in host PC") }.use { scenario ->
            acceptPairingAndConnect()
            assertEquals(RemoteConnectionStatus.ConnectedBluetooth, state().status)
            compose.waitForIdle()
            val activity = scenario.activity()
            val overlay = activity.window.decorView.find<SharedTouchOverlayView>()
            val layout = TouchLayouts.xbox360Standard()
            // Gives the centre of control "a" in overlay pixels, computed from xbox360Standard, so
            // the test relies on the overlay showing that layout.
            val (x, y) = TouchLayoutDisplayGeometry.center(layout, layout.controls.first { it.id == "a" }, overlay.width.toFloat(), overlay.height.toFloat())
            touch(activity, MotionEvent.ACTION_DOWN, x, y)
            // Skips frames until one carries exactly A; each poll waits up to 10 seconds, and
            // checkNotNull fails the test if nothing arrives.
            while (checkNotNull(host.inputs.poll(10, TimeUnit.SECONDS)).buttons != XInputButtons.A) Unit
            host.command("disconnect")
            // Once the host drops the link, the app is expected to have stored that host's address
            // as the preferred one.
            waitFor { app().preferences.preferredBluetoothAddress == BluetoothRadio.HostAddress }
        }
    }

    @Test
    fun screenOffWhilePairingEndsTheRfcommLink() {
        launch(RemoteTransportPreference.Bluetooth) { bond("Stand-in host PC") }.use {
            waitFor { app().controllerClient.pairingRequest.value != null }
            // The screen-off broadcast is sent while the pairing request is still pending; the
            // host's "refused" event shows the link was ended.
            app().sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
            waitFor { "refused" in host.events }
        }
    }

    @Test
    fun autoTriesTheLanFirstThenBluetooth() {
        // host.listen is never called here, so no LAN host answers and Auto must finish on
        // Bluetooth.
        launch(RemoteTransportPreference.Auto) { bond("Stand-in host PC") }.use {
            acceptPairingAndConnect()
            assertEquals(RemoteConnectionStatus.ConnectedBluetooth, state().status)
        }
    }

    @Test
    fun settingsListChooseFindAndPairBluetoothHosts() {
        launch(RemoteTransportPreference.Lan) {
            bond("Stand-in host PC")
            // The phone does not advertise the service, so the list shows its bare name, while the
            // advertising host carries the " · controller host" suffix.
            bond("Phone", address = "00:11:22:33:44:66", advertises = false)
        }.use { scenario ->
            compose.onNodeWithContentDescription("Player slot and settings").performClick()
            compose.onNodeWithText("Stand-in host PC · controller host").performScrollTo().assertExists()
            compose.onNodeWithText("Phone").performScrollTo().performClick()
            assertEquals("00:11:22:33:44:66", app().preferences.preferredBluetoothAddress)
            // The companion flow runs by hand: check that an association request was made, answer
            // its callback with a chooser sender, check the activity launched that sender, then
            // return a result naming 00:11:22:33:44:77, which becomes the preferred address.
            compose.onNodeWithText("Pair new device").performScrollTo().performClick()
            val companion = shadowOf(app().getSystemService(CompanionDeviceManager::class.java))
            assertNotNull(companion.lastAssociationRequest)
            val activity = scenario.activity()
            val chooser = PendingIntent.getActivity(activity, 0, Intent("chooser"), PendingIntent.FLAG_IMMUTABLE).intentSender
            companion.lastAssociationCallback.onAssociationPending(chooser)
            val sent = shadowOf(activity).lastIntentSenderRequest
            assertEquals(chooser, sent.intentSender)
            val chosen = radio.adapter.getRemoteDevice("00:11:22:33:44:77")
            activity.activityResultRegistry.dispatchResult(sent.requestCode, Activity.RESULT_OK, Intent().putExtra(CompanionDeviceManager.EXTRA_DEVICE, chosen))
            assertEquals("00:11:22:33:44:77", app().preferences.preferredBluetoothAddress)
            // Find paired host switches the transport to Bluetooth and empties the preferred
            // address, after which the app reaches the host again and asks to pair.
            compose.onNodeWithText("Find paired host").performScrollTo().performClick()
            assertEquals(RemoteTransportPreference.Bluetooth, app().preferences.transport)
            assertEquals("", app().preferences.preferredBluetoothAddress)
            waitFor { app().controllerClient.pairingRequest.value != null }
        }
    }

    /**
     * Bonds two devices that don't advertise the service, a headset with no major class given and
     * a phone-class device, then runs the body with the headset.
     */
    private fun withHeadsetAndPhone(use: (BluetoothDevice) -> Unit) {
        lateinit var headset: BluetoothDevice
        launch(RemoteTransportPreference.Bluetooth) {
            headset = bond("Headset", address = "00:11:22:33:44:01", advertises = false)
            bond("Phone", address = "00:11:22:33:44:02", advertises = false, majorClass = BluetoothClass.Device.Major.PHONE)
        }.use { use(headset) }
    }

    /**
     * After pairing, the host disconnects so the app stores the address it used; the wait checks
     * that address.
     */
    private fun connectedTo(address: String) {
        acceptPairingAndConnect()
        host.command("disconnect")
        waitFor { app().preferences.preferredBluetoothAddress == address }
    }

    @Test
    fun withoutTheServiceBondedPhonesAndComputersAreTried() {
        // With no device reporting the service, the connection lands on the phone-class device.
        withHeadsetAndPhone { connectedTo("00:11:22:33:44:02") }
    }

    @Test
    fun aDeviceReportingTheServiceToTheSdpFetchComesFirst() {
        // Waits until the app has asked for an SDP fetch on the headset, then answers it with the
        // service UUID, which puts the headset ahead of the phone.
        withHeadsetAndPhone { headset ->
            waitFor { shadowOf(headset).fetchUuidsWithSdpCount > 0 }
            app().sendBroadcast(
                Intent(BluetoothDevice.ACTION_UUID)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, headset)
                    .putExtra(BluetoothDevice.EXTRA_UUID, arrayOf(ParcelUuid(RemoteControllerService.BluetoothUuid))),
            )
            connectedTo(headset.address)
        }
    }

    @Test
    fun aFailedPreferredHostIsForgottenAndDiscoveryIsCachedFor20Seconds() {
        // This host turns down pairing, so the session fails even after the app accepts.
        host = StandInHost(acceptPairing = false)
        lateinit var headset: BluetoothDevice
        launch(RemoteTransportPreference.Bluetooth) {
            headset = bond("Headset", address = "00:11:22:33:44:01", advertises = false)
            app().preferences.preferredBluetoothAddress = headset.address
        }.use {
            val client = app().controllerClient
            waitFor { client.pairingRequest.value != null }
            client.answerPairing(client.pairingRequest.value!!.clientId, true)
            // The failure clears the preferred address, and the app then runs one SDP fetch on the
            // headset.
            waitFor { app().preferences.preferredBluetoothAddress.isEmpty() }
            waitFor { shadowOf(headset).fetchUuidsWithSdpCount == 1 }
            // Five real seconds pass without a second fetch; only after the shadow clock moves 20
            // seconds does the count reach 2.
            Thread.sleep(5_000)
            assertEquals(1, shadowOf(headset).fetchUuidsWithSdpCount)
            ShadowSystemClock.advanceBy(Duration.ofSeconds(20))
            waitFor { shadowOf(headset).fetchUuidsWithSdpCount == 2 }
        }
    }
}
