/*
 * Owns the app-wide preferences and controller client, both created in onCreate, and runs the
 * client only while controller UI is in use. Activities call onControllerUiStarted and
 * onControllerUiStopped in pairs, and these calls keep a count of visible screens. When the count
 * reaches zero, a delayed stop is posted on the main-thread handler. A screen-off broadcast stops
 * the client at once.
 */
package emu.x360mobile.controller

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper

class CompanionApplication : Application() {
    lateinit var preferences: CompanionPreferences
        private set
    lateinit var controllerClient: CompanionControllerClient
        private set
    private var visibleActivities = 0
    private val mainHandler = Handler(Looper.getMainLooper())
    private val stopAfterBackground = Runnable {
        // Rechecks the count when the stop fires, so a UI started within the grace period keeps
        // the client running.
        if (visibleActivities == 0) controllerClient.stop()
    }
    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action != Intent.ACTION_SCREEN_OFF) return
            // Drops any pending delayed stop, since the client is stopped immediately here.
            mainHandler.removeCallbacks(stopAfterBackground)
            controllerClient.stop()
        }
    }

    override fun onCreate() {
        super.onCreate()
        preferences = CompanionPreferences(this)
        controllerClient = CompanionControllerClient(this, preferences)
        val filter = IntentFilter(Intent.ACTION_SCREEN_OFF)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(screenReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(screenReceiver, filter)
        }
    }

    fun onControllerUiStarted() {
        visibleActivities++
        mainHandler.removeCallbacks(stopAfterBackground)
        controllerClient.start()
    }

    fun onControllerUiStopped() {
        // Clamped so that an unmatched stop cannot leave the count negative.
        visibleActivities = (visibleActivities - 1).coerceAtLeast(0)
        if (visibleActivities == 0) {
            // Stop the client only after a short grace period, so switching between activities keeps it running.
            mainHandler.removeCallbacks(stopAfterBackground)
            mainHandler.postDelayed(stopAfterBackground, BackgroundStopGraceMs)
        }
    }

    private companion object {
        const val BackgroundStopGraceMs = 750L
    }
}
