package emu.x360mobile.controller

import android.content.Context
import android.os.Build
import android.os.CombinedVibration
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

import androidx.compose.runtime.State

import kotlin.math.max

internal fun Context.applyRumble(motors: State<Pair<Int, Int>>) {
    // Motor values are clamped to 0..65535 and scaled to amplitude 1..255. For example, 65535
    // gives 255, 32768 gives 127, and 200 gives 0, raised to 1.
    val lowFrequency = motors.value.first.coerceIn(0, 65535)
    val highFrequency = motors.value.second.coerceIn(0, 65535)
    val maximum = max(lowFrequency, highFrequency)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val manager = getSystemService(VibratorManager::class.java)
        // When both motors are zero, any running vibration is cancelled.
        if (maximum == 0) {
            manager?.cancel()
            return
        }
        // With two or more vibrators, the low motor drives the first id and the high motor drives
        // the second, each for 40 ms.
        if (manager != null && manager.vibratorIds.size >= 2) {
            val combined = CombinedVibration.startParallel()
            if (lowFrequency > 0) {
                combined.addVibrator(
                    manager.vibratorIds[0],
                    VibrationEffect.createOneShot(40, (lowFrequency * 255 / 65535).coerceIn(1, 255)),
                )
            }
            if (highFrequency > 0) {
                combined.addVibrator(
                    manager.vibratorIds[1],
                    VibrationEffect.createOneShot(40, (highFrequency * 255 / 65535).coerceIn(1, 255)),
                )
            }
            manager.vibrate(combined.combine())
            return
        }
        // A single vibrator gets the stronger of the two motors.
        manager?.defaultVibrator?.vibrate(
            VibrationEffect.createOneShot(40, (maximum * 255 / 65535).coerceIn(1, 255)),
        )
        return
    }
    @Suppress("DEPRECATION")
    val vibrator = getSystemService(Vibrator::class.java)
    if (maximum == 0) {
        @Suppress("DEPRECATION")
        vibrator?.cancel()
    } else {
        @Suppress("DEPRECATION")
        vibrator?.vibrate(VibrationEffect.createOneShot(40, (maximum * 255 / 65535).coerceIn(1, 255)))
    }
}
