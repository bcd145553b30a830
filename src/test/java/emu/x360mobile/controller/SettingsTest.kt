package emu.x360mobile.controller

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import emu.x360mobile.controller.shared.RemoteConnectionStatus
import emu.x360mobile.controller.shared.RemoteRumbleLevel
import emu.x360mobile.controller.shared.RemoteTransportPreference
import emu.x360mobile.controller.shared.TouchLayouts
import emu.x360mobile.controller.stubs.StandInHost
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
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
class SettingsTest {
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private val host = StandInHost()

    @After
    fun closeHost() = host.close()

    private fun status() = app().controllerClient.state.value.status

    @Test
    fun settingsReachedFromThePlayerSlotButtonAreStoredAndApplied() {
        launchApp().use { scenario ->
            compose.onNodeWithContentDescription("Player slot and settings").performClick()
            compose.onNodeWithText("LAN").performClick()
            compose.onNodeWithText("Minimum").performClick()
            // The padded text checks trimming: the stored manual host asserted below has no
            // spaces.
            compose.onNodeWithText("Host address (blank: find it)").performTextReplacement(" 127.0.0.1:9 ")
            compose.onNodeWithText("Apply").performClick()
            val preferences = app().preferences
            assertEquals(RemoteTransportPreference.Lan, preferences.transport)
            assertEquals(RemoteRumbleLevel.Minimum, preferences.rumble)
            assertEquals("127.0.0.1:9", preferences.manualHost)
            val before = scenario.activity()
            // Picking a language recreates the activity: the reference check shows a new instance,
            // and its configuration carries the chosen locale.
            compose.onNodeWithText(Locale.ENGLISH.getDisplayName(Locale.ENGLISH)).performScrollTo().performClick()
            compose.waitForIdle()
            assertEquals("en", preferences.languageCode)
            assertTrue(scenario.activity() !== before)
            assertEquals("en", scenario.activity().resources.configuration.locales[0].language)
        }
    }

    @Test
    fun trustedHostsAreListedAndRevoked() {
        val port = host.listen(0)
        launchApp { preferences.manualHost = "127.0.0.1:$port" }.use {
            acceptPairingAndConnect()
            compose.onNodeWithContentDescription("Player slot and settings").performClick()
            compose.onNodeWithText(host.name).performScrollTo().assertIsDisplayed()
            compose.onNodeWithText("Revoke").performScrollTo().performClick()
            // Revoking the host's trust makes it ask to pair again, so a fresh pairing request
            // must appear before reconnecting.
            waitFor { app().controllerClient.pairingRequest.value != null }
            acceptPairingAndConnect()
            compose.onNodeWithText("Revoke all").performScrollTo().performClick()
            compose.onNodeWithText("No trusted hosts yet.").assertExists()
            assertTrue(app().controllerClient.trustedHosts().isEmpty())
        }
    }

    @Test
    fun leavingStopsAfterTheGraceComingBackKeepsTheSessionScreenOffStops() {
        val port = host.listen(0)
        launchApp { preferences.manualHost = "127.0.0.1:$port" }.use { scenario ->
            acceptPairingAndConnect()
            host.events.clear()
            // A short trip through CREATED and back, checked a second later, must leave the LAN
            // session up.
            scenario.moveToState(Lifecycle.State.CREATED)
            scenario.moveToState(Lifecycle.State.RESUMED)
            Thread.sleep(1_000)
            waitFor(1) { true }
            assertEquals(RemoteConnectionStatus.ConnectedLan, status())
            // Staying in CREATED past the grace ends the session: the host reports it ended and
            // the client goes back to searching.
            scenario.moveToState(Lifecycle.State.CREATED)
            waitFor { status() == RemoteConnectionStatus.Searching }
            assertEquals("ended", host.events.take())
            scenario.moveToState(Lifecycle.State.RESUMED)
            waitFor { status() == RemoteConnectionStatus.ConnectedLan }
            // Screen-off ends the session even while the activity stays resumed.
            app().sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
            waitFor { status() == RemoteConnectionStatus.Searching }
        }
    }

    @Test
    fun unknownStoredNamesFallBackAndTheManualHostIsStoredTrimmed() {
        val values = app().getSharedPreferences("x360_companion_preferences", Context.MODE_PRIVATE)
        // Neither stored name matches a known option and the language is blank, written straight
        // into the file CompanionPreferences reads.
        values.edit().putString("transport", "Teleport").putString("rumble", "Loud").putString("language", " ").apply()
        val preferences = CompanionPreferences(app())
        // Unknown transport falls back to Auto, unknown rumble to Maximum and a blank language to
        // system.
        assertEquals(RemoteTransportPreference.Auto, preferences.transport)
        assertEquals(RemoteRumbleLevel.Maximum, preferences.rumble)
        assertEquals("system", preferences.languageCode)
        preferences.manualHost = "  pc.local:36100 "
        assertEquals("pc.local:36100", preferences.manualHost)
    }

    @Test
    fun factoryLayoutReplacesAnOlderStoredLayoutOnce() {
        val values = app().getSharedPreferences("x360_companion_preferences", Context.MODE_PRIVATE)
        // A stored layout tagged with factory revision 7 counts as older, so reading returns the
        // standard layout instead.
        values.edit().putString("touch_layout", TouchLayouts.driving().toToml()).putInt("touch_layout_factory_revision", 7).apply()
        assertEquals(TouchLayouts.xbox360Standard().geometry(), CompanionPreferences(app()).layout.geometry())
        // Once saved through the app's preferences, a fresh reader returns the driving layout, so
        // the replacement happens only once.
        app().preferences.layout = TouchLayouts.driving()
        assertEquals(TouchLayouts.driving().geometry(), CompanionPreferences(app()).layout.geometry())
    }
}
