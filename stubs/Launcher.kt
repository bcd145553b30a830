// Launcher for trying the app by hand. It starts the stand-in host and runs the app under
// Robolectric (this app's host here), doing the phone's part and no more: it grants permissions as
// a user would, prints the app's connection state, and takes the user's hand and eyes as lines on
// standard input. See README ("Start").
package emu.x360mobile.controller.stubs

import android.os.Looper
import android.view.MotionEvent
import androidx.test.core.app.ApplicationProvider
import emu.x360mobile.controller.CompanionApplication
import emu.x360mobile.controller.MainActivity
import emu.x360mobile.controller.shared.RemoteControllerService
import emu.x360mobile.controller.shared.RemoteTransportPreference
import java.io.File
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication

/**
 * Options: --port N (the stand-in's port), --manual-host HOST:PORT (the app's typed host; without
 * it the app finds the stand-in through NSD),
 * --host-versions MIN..MAX, --refuse (the host refuses pairing), --mismatched-tls, --bluetooth (the
 * app's transport setting is Bluetooth; the phone has the stand-in bonded either way).
 */
fun main(args: Array<String>) {
    System.setProperty("robolectric.usePreinstrumentedJars", "false")
    System.setProperty(ArgsProperty, args.joinToString("\n"))
    val result = JUnitCore.runClasses(LauncherSession::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

private const val ArgsProperty = "companion.launcher.args"

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w854dp-h480dp-land-mdpi")
class LauncherSession {
    @Test
    fun run() {
        val args = System.getProperty(ArgsProperty).orEmpty().split("\n")
        fun option(name: String): String? = args.indexOf(name).takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
        val versions = option("--host-versions")?.split("..")?.map(String::toInt) ?: listOf(1, 1)
        AndroidKeyStoreStandIn.install()
        val host = StandInHost(
            minimumVersion = versions[0],
            maximumVersion = versions[1],
            acceptPairing = "--refuse" !in args,
            mismatchedTls = "--mismatched-tls" in args,
        )
        val port = host.listen(option("--port")?.toInt() ?: RemoteControllerService.DefaultLanPort)
        val app = ApplicationProvider.getApplicationContext<CompanionApplication>()
        val nsd = NsdAnnouncer(app, port)
        option("--manual-host")?.let { app.preferences.manualHost = it }
        if ("--bluetooth" in args) app.preferences.transport = RemoteTransportPreference.Bluetooth
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        answerPermissionDialog(activity, grant = true)
        val radio = BluetoothRadio(app, host).apply { bond("Stand-in host PC") }
        val lines = LinkedBlockingQueue<String>()
        Thread {
            System.`in`.bufferedReader().forEachLine { lines += it }
            lines += "quit"
        }.apply { isDaemon = true }.start()
        println("app: started; commands: tap X Y, press X Y, move X Y, release, leave, return, open FILE, shot FILE, host rumble L R, host slot N, host disconnect, quit")
        var shown = ""
        while (true) {
            val state = app.controllerClient.state.value
            val pairing = app.controllerClient.pairingRequest.value
            val text = "${state.status} host=${state.hostName} slot=${state.slot} latencyP95=${state.latencyP95Ms} error=${state.error}" +
                " rumble=${app.controllerClient.rumble.value.toList().joinToString("/")}" +
                (pairing?.let { " pairing ${it.displayName} code ${it.code}" } ?: "")
            if (text != shown) println("app: $text").also { shown = text }
            val line = lines.poll(20, TimeUnit.MILLISECONDS)?.trim()
            val words = line?.split(Regex("\\s+")).orEmpty()
            when (words.firstOrNull()) {
                null, "" -> Unit
                "quit" -> break
                "tap" -> {
                    touch(activity, MotionEvent.ACTION_DOWN, words[1].toFloat(), words[2].toFloat())
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60))
                    Thread.sleep(60)
                    touch(activity, MotionEvent.ACTION_UP, words[1].toFloat(), words[2].toFloat())
                }
                "press" -> touch(activity, MotionEvent.ACTION_DOWN, words[1].toFloat(), words[2].toFloat())
                "move" -> touch(activity, MotionEvent.ACTION_MOVE, words[1].toFloat(), words[2].toFloat())
                "release" -> touch(activity, MotionEvent.ACTION_UP, 0f, 0f)
                // The user switches away from the app and back to it.
                "leave" -> controller.pause().stop()
                "return" -> controller.restart().resume()
                "open" -> answerDocumentPicker(activity, File(words[1]))
                "shot" -> screenshot(activity, File(words[1])).also { println("app: saved ${words[1]}") }
                "host" -> host.command(line!!.removePrefix("host"))
                else -> println("app: unknown command: $line")
            }
            nsd.poll()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
        app.controllerClient.stop()
        radio.close()
        host.close()
    }
}
