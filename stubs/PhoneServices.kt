// Stand-ins for the phone's own services around the app, played on Robolectric's shadows: the
// permission dialog, the document picker, the touch screen, the screen itself, NSD discovery of the stand-in host and a
// Bluetooth radio joined to it.
package emu.x360mobile.controller.stubs

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Parcel
import android.os.ParcelUuid
import android.os.SystemClock
import android.view.MotionEvent
import emu.x360mobile.controller.shared.RemoteControllerService
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

/** The phone's permission dialog: answers the app's last runtime permission request. */
fun answerPermissionDialog(activity: Activity, grant: Boolean) {
    val request = shadowOf(activity).lastRequestedPermission ?: return
    if (grant) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
    val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    @Suppress("DEPRECATION")
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
}

/** The phone's document picker: answers the app's open request with the given file. */
fun answerDocumentPicker(activity: Activity, file: File) {
    val request = shadowOf(activity).nextStartedActivityForResult ?: return
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
}

/** A finger going down, moving or up at window pixel x, y. */
fun touch(activity: Activity, action: Int, x: Float, y: Float) {
    val now = SystemClock.uptimeMillis()
    val event = MotionEvent.obtain(now, now, action, x, y, 0)
    activity.window.decorView.dispatchTouchEvent(event)
    event.recycle()
}

fun screenshot(activity: Activity, file: File) {
    val decor = activity.window.decorView
    val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
    decor.draw(Canvas(bitmap))
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}

/**
 * The phone's NSD service: each discovery of the controller service that the app starts finds
 * the stand-in host, and each resolve of it gives the loopback address and the host's port.
 */
class NsdAnnouncer(context: Context, private val port: Int) {
    private val nsd = shadowOf(context.getSystemService(NsdManager::class.java))
    private val found = NsdServiceInfo().apply {
        serviceName = "${RemoteControllerService.NsdNamePrefix} stand-in"
        serviceType = RemoteControllerService.NsdType
    }
    private val answered = mutableSetOf<Any>()

    /** Answers the listeners the app registered since the last call. */
    fun poll() {
        nsd.getDiscoveryListeners(RemoteControllerService.NsdType).orEmpty().filter(answered::add).forEach { it.onServiceFound(found) }
        nsd.getResolveListeners(found).orEmpty().filter(answered::add).forEach { listener ->
            listener.onServiceResolved(
                NsdServiceInfo().apply {
                    serviceName = found.serviceName
                    serviceType = found.serviceType
                    port = this@NsdAnnouncer.port
                    hostAddresses = listOf(InetAddress.getLoopbackAddress())
                },
            )
        }
    }
}

/**
 * The phone's Bluetooth radio: bonded devices, and an RFCOMM link to the stand-in host. Robolectric
 * hands every RFCOMM socket out as one shared socket until reset, so the radio keeps a fresh one
 * ready for the app's next connection, runs the host's session on the pipes of the one the app
 * connected, and closes those pipes when either side closes that socket.
 */
class BluetoothRadio(context: Context, private val host: StandInHost) : Closeable {
    val adapter: BluetoothAdapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
    private val bonded = linkedSetOf<BluetoothDevice>()
    @Volatile private var closed = false
    @Volatile private var current: BluetoothSocket? = null

    private val thread = Thread({
        var next = freshSocket()
        while (next != null && !closed) {
            val socket = next
            while (!socket.isConnected && !closed) Thread.sleep(10)
            if (closed) break
            // The app holds this socket now; the next connection it opens gets a fresh one.
            next = freshSocket() ?: break
            val pipes = shadowOf(socket)
            val watcher = Thread {
                while (socket.isConnected && !closed) Thread.sleep(10)
                // Closing the writing ends lets each reader drain and then see the end. A radio
                // shutting down closes the reading ends too, so no writer stays blocked.
                val ends = listOf(socket.outputStream, pipes.inputStreamFeeder) +
                    if (closed) listOf(pipes.outputStreamSink, socket.inputStream) else emptyList()
                ends.forEach { runCatching { it.close() } }
            }.apply { start() }
            runCatching { host.serve(pipes.outputStreamSink, pipes.inputStreamFeeder, null, socket) }
            socket.close()
            watcher.join()
        }
    }, "phone-bluetooth").apply {
        isDaemon = true
        start()
    }

    /** Null once closed, so a radio that outlived its run never replaces a later one's socket. */
    @Synchronized
    private fun freshSocket(): BluetoothSocket? {
        if (closed) return null
        ShadowBluetoothDevice.reset()
        return adapter.getRemoteDevice(HostAddress).createRfcommSocketToServiceRecord(RemoteControllerService.BluetoothUuid)
            .also { current = it }
    }

    /** Bonds a device; majorClass is a BluetoothClass.Device.Major value, or null for none. */
    fun bond(name: String, address: String = HostAddress, advertises: Boolean = true, majorClass: Int? = null): BluetoothDevice {
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).apply {
            setName(name)
            setBondState(BluetoothDevice.BOND_BONDED)
            setUuids(if (advertises) arrayOf(ParcelUuid(RemoteControllerService.BluetoothUuid)) else null)
            majorClass?.let { major ->
                val parcel = Parcel.obtain().apply { writeInt(major); setDataPosition(0) }
                setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(parcel))
                parcel.recycle()
            }
        }
        bonded += device
        shadowOf(adapter).setBondedDevices(bonded.toSet())
        return device
    }

    override fun close() {
        synchronized(this) { closed = true }
        runCatching { current?.close() }
        thread.join(5_000)
    }

    companion object {
        const val HostAddress = "00:11:22:33:44:55"
    }
}
