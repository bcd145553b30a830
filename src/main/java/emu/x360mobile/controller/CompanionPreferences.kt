package emu.x360mobile.controller

import android.content.Context
import android.content.SharedPreferences

import androidx.core.content.edit

import emu.x360mobile.controller.shared.RemoteRumbleLevel
import emu.x360mobile.controller.shared.RemoteTransportPreference
import emu.x360mobile.controller.shared.TouchLayout
import emu.x360mobile.controller.shared.TouchLayouts
import emu.x360mobile.controller.shared.decodeMobileTouchLayoutToml

/**
 * Wraps the app-private preference file. Construction runs the factory layout migration, so every
 * getter reads migrated values.
 */
class CompanionPreferences(context: Context) {
    private val values = context.applicationContext.getSharedPreferences("x360_companion_preferences", Context.MODE_PRIVATE)

    init {
        applyFactoryLayoutMigration()
    }

    // Replaces the stored layout with the factory default once, until the stored revision reaches 8.
    private fun applyFactoryLayoutMigration() {
        if (values.getInt(FactoryLayoutRevisionKey, 0) >= TouchLayouts.FactoryLayoutRevision) {
            return
        }
        // The layout and the revision are written in one edit, so the revision never advances
        // without the layout being replaced.
        values.edit {
            putString("touch_layout", TouchLayouts.xbox360Standard().toToml())
            putInt(FactoryLayoutRevisionKey, TouchLayouts.FactoryLayoutRevision)
        }
    }

    var transport: RemoteTransportPreference
        get() = values.getString("transport", null)
            ?.let { value -> runCatching { enumValueOf<RemoteTransportPreference>(value) }.getOrNull() }
            ?: RemoteTransportPreference.Auto
        set(value) {
            values.edit { putString("transport", value.name) }
        }

    var rumble: RemoteRumbleLevel
        get() = values.getString("rumble", null)
            ?.let { value -> runCatching { enumValueOf<RemoteRumbleLevel>(value) }.getOrNull() }
            ?: RemoteRumbleLevel.Maximum
        set(value) {
            values.edit { putString("rumble", value.name) }
        }

    var manualHost: String
        get() = values.getString("manual_host", "").orEmpty()
        set(value) {
            // Stored trimmed. An empty string means no host is set.
            values.edit { putString("manual_host", value.trim()) }
        }

    var lastSuccessfulLanHost: String
        get() = values.getString("last_successful_lan_host", "").orEmpty()
        set(value) {
            values.edit { putString("last_successful_lan_host", value.trim()) }
        }

    var preferredBluetoothAddress: String
        get() = values.getString("preferred_bluetooth_address", "").orEmpty()
        set(value) {
            values.edit { putString("preferred_bluetooth_address", value.trim()) }
        }

    var languageCode: String
        get() = values.getString("language", "system").orEmpty()
            .ifBlank { "system" }
        set(value) {
            values.edit { putString("language", value) }
        }

    var layout: TouchLayout
        get() = values.getString("touch_layout", null)
            ?.let(::decodeMobileTouchLayoutToml)
            ?: TouchLayouts.xbox360Standard(TouchLayouts.PrimarySlotId)
        set(value) {
            values.edit { putString("touch_layout", value.toToml()) }
        }

    fun importLayout(toml: String): Boolean {
        // On decode failure nothing is written and the current layout is kept.
        val imported = decodeMobileTouchLayoutToml(toml) ?: return false
        // The imported layout is stored under "primary", the same value the default layout uses.
        layout = imported.copy(TouchLayouts.PrimarySlotId)
        return true
    }

    private companion object {
        const val FactoryLayoutRevisionKey = "touch_layout_factory_revision"
    }
}
