/*
 * Checks the first screen: the search status, the settings button, and the overlay drawing the
 * saved layout's art at that layout's positions. It also checks that refused permissions show an
 * error message and put the "permissions" error code in the client state. Native graphics mode is
 * needed so that drawing into a Bitmap yields real pixels.
 */
package emu.x360mobile.controller

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import emu.x360mobile.controller.shared.SharedTouchOverlayView
import emu.x360mobile.controller.stubs.answerPermissionDialog
import emu.x360mobile.controller.shared.TouchLayoutDisplayGeometry
import emu.x360mobile.controller.shared.TouchLayouts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w854dp-h480dp-land-mdpi")
class MainActivityTest {
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test
    fun startShowsControllerScreenWithSavedLayout() {
        // The driving layout is saved before launch, so the overlay has to load it.
        launchApp { preferences.layout = TouchLayouts.driving() }.use { scenario ->
            compose.onNodeWithText("Searching for host…").assertExists()
            compose.onNodeWithContentDescription("Player slot and settings").assertExists()
            val overlay = scenario.activity().window.decorView.find<SharedTouchOverlayView>()
            // The overlay is drawn into an offscreen bitmap of its own size, which is then sampled
            // at the A button's centre.
            val bitmap = Bitmap.createBitmap(overlay.width, overlay.height, Bitmap.Config.ARGB_8888)
            overlay.draw(Canvas(bitmap))
            // The driving layout's A button is drawn from its green art where that layout puts it.
            val layout = TouchLayouts.driving()
            val (x, y) = TouchLayoutDisplayGeometry.center(layout, layout.controls.first { it.id == "a" }, overlay.width.toFloat(), overlay.height.toFloat())
            val pixel = bitmap.getPixel(x.toInt(), y.toInt())
            // Only a rough colour test: for example 0xFF30A040 passes, as green 160 exceeds twice
            // red 48 (96) and exceeds 40.
            assertTrue("A button pixel ${Integer.toHexString(pixel)}", Color.green(pixel) > 2 * Color.red(pixel) && Color.green(pixel) > 40)
        }
    }

    @Test
    fun refusedPermissionsShowTheError() {
        // Launched directly rather than through launchApp, so the test itself answers the
        // permission dialog and refuses.
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            answerPermissionDialog(scenario.activity(), grant = false)
            compose.onNodeWithText("Bluetooth and network permissions are needed to reach the host.").assertExists()
            assertEquals("permissions", app().controllerClient.state.value.error)
        }
    }
}
