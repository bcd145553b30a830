/*
 * Decodes layout TOML through an optional hook, falling back to TouchLayout.fromToml.
 */
package emu.x360mobile.controller.shared

internal fun decodeMobileTouchLayoutToml(source: String): TouchLayout? =
    TouchLayoutCodecHooks.decodeToml?.invoke(source) ?: TouchLayout.fromToml(source)
