package emu.x360mobile.controller.shared

import android.content.Context
import java.util.UUID
import org.json.JSONObject

/**
 * Hosts the user accepted, kept in the app's SharedPreferences file "<name>_trusted_devices", one
 * JSON entry per client id. Unreadable entries are skipped.
 */
class RemoteTrustedDeviceStore(context: Context, name: String) {
    private val values = context.applicationContext
        .getSharedPreferences("${name}_trusted_devices", Context.MODE_PRIVATE)

    /**
     * Equality compares certificateSha256 by reference, like RemoteHello.
     */
    data class TrustedDevice(
        val clientId: UUID,
        val displayName: String,
        val certificateSha256: ByteArray,
        val slot: Int,
    )

    fun all(): List<TrustedDevice> = values.all.keys.mapNotNull { get(UUID.fromString(it)) }

    fun get(clientId: UUID): TrustedDevice? = runCatching {
        val entry = JSONObject(values.getString(clientId.toString(), null) ?: return null)
        TrustedDevice(
            clientId,
            entry.getString("name"),
            entry.getString("certificate").chunked(2).map { it.toInt(16).toByte() }.toByteArray(),
            entry.getInt("slot"),
        )
    }.getOrNull()

    fun put(device: TrustedDevice) {
        val entry = JSONObject()
            .put("name", device.displayName)
            .put("certificate", device.certificateSha256.joinToString("") { "%02x".format(it) })
            .put("slot", device.slot)
        values.edit().putString(device.clientId.toString(), entry.toString()).apply()
    }

    fun remove(clientId: UUID) {
        values.edit().remove(clientId.toString()).apply()
    }

    /**
     * Only a stored device is updated; an unknown client id is ignored.
     */
    fun updateSlot(clientId: UUID, slot: Int) {
        get(clientId)?.let { put(it.copy(slot = slot)) }
    }
}
