/*
 * Thread-visible, settable slots for TOML layout decoding and merging, where null means unset.
 */
package emu.x360mobile.controller.shared

object TouchLayoutCodecHooks {
    @Volatile
    var decodeToml: ((String) -> TouchLayout?)? = null

    @Volatile
    var mergeToml: ((String, String) -> String)? = null
}
