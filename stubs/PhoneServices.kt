// Stand-ins for the phone's own services around the app, played on Robolectric's shadows: the
// permission dialog, the touch screen, the screen itself, and NSD discovery of the stand-in host.
package emu.x360mobile.controller.stubs

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.SystemClock
import android.view.MotionEvent
import emu.x360mobile.controller.shared.RemoteControllerService
import java.io.File
import java.net.InetAddress
import org.robolectric.Shadows.shadowOf

/** The phone's permission dialog: answers the app's last runtime permission request. */
fun answerPermissionDialog(activity: Activity, grant: Boolean) {
    val request = shadowOf(activity).lastRequestedPermission ?: return
    if (grant) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
    val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    @Suppress("DEPRECATION")
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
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
