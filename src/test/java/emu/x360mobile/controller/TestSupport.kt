package emu.x360mobile.controller

import android.Manifest
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import emu.x360mobile.controller.stubs.AndroidKeyStoreStandIn
import java.time.Duration
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * Puts the device keystore stand-in in place before anything creates the application, and stops
 * the app's client afterwards, so that no connection loop outlives its test.
 */
class AppRule : ExternalResource() {
    override fun before() = AndroidKeyStoreStandIn.install()

    override fun after() = app().controllerClient.stop()
}

fun app(): CompanionApplication = ApplicationProvider.getApplicationContext()

/** Starts the app as a launcher would, with its permissions already granted. */
fun launchApp(prepare: CompanionApplication.() -> Unit = {}): ActivityScenario<MainActivity> {
    val app = app()
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    app.prepare()
    return ActivityScenario.launch(MainActivity::class.java)
}

fun ActivityScenario<MainActivity>.activity(): MainActivity {
    var activity: MainActivity? = null
    onActivity { activity = it }
    return activity!!
}

/** Runs the main looper while the app's threads work, until the condition holds. */
fun waitFor(seconds: Long = 15, condition: () -> Boolean) {
    val end = System.nanoTime() + seconds * 1_000_000_000
    while (!condition()) {
        check(System.nanoTime() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
}

inline fun <reified T : View> View.find(): T = findAll(T::class.java).first()

fun <T : View> View.findAll(type: Class<T>): List<T> =
    listOfNotNull(type.takeIf { it.isInstance(this) }?.cast(this)) +
        ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).findAll(type) } } ?: emptyList())

/** Accepts the pairing request the app shows, then waits for the session. */
fun acceptPairingAndConnect() {
    val client = app().controllerClient
    waitFor { client.pairingRequest.value != null }
    client.answerPairing(client.pairingRequest.value!!.clientId, true)
    waitFor { client.state.value.hostName.isNotEmpty() }
}

/** What a layout puts on screen: each control's id, kind, frame and mask. */
fun emu.x360mobile.controller.shared.TouchLayout.geometry() =
    controls.map { listOf(it.id, it.kind, it.centerX, it.centerY, it.width, it.height, it.buttonMask) }
