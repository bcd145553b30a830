package emu.x360mobile.controller

import android.Manifest
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import emu.x360mobile.controller.shared.RemoteConnectionStatus
import emu.x360mobile.controller.stubs.StandInHost
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w854dp-h480dp-land-mdpi")
class LanConnectionTest {
    @get:Rule(order = 0) val keystore = KeystoreRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private val host = StandInHost()

    @After
    fun closeHost() = host.close()

    @Test
    fun typedHostPairsAndConnects() {
        ShadowLog.stream = System.out
        val port = host.listen(0)
        val app = ApplicationProvider.getApplicationContext<CompanionApplication>()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        app.preferences.transport = emu.x360mobile.controller.shared.RemoteTransportPreference.Lan
        app.preferences.manualHost = "127.0.0.1:$port"
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor { app.controllerClient.pairingRequest.value != null }
            compose.onNodeWithText("Accept").performClick()
            waitFor { app.controllerClient.state.value.status == RemoteConnectionStatus.ConnectedLan }
            assertEquals(host.name, app.controllerClient.state.value.hostName)
        }
    }
}

fun waitFor(seconds: Long = 15, condition: () -> Boolean) {
    val end = System.nanoTime() + seconds * 1_000_000_000
    while (!condition()) {
        check(System.nanoTime() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
}
