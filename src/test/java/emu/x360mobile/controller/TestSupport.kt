package emu.x360mobile.controller

import android.view.View
import android.view.ViewGroup
import emu.x360mobile.controller.stubs.AndroidKeyStoreStandIn
import org.junit.rules.ExternalResource

/** Puts the device keystore stand-in in place before anything creates the application. */
class KeystoreRule : ExternalResource() {
    override fun before() = AndroidKeyStoreStandIn.install()
}

inline fun <reified T : View> View.find(): T = findAll(T::class.java).first()

fun <T : View> View.findAll(type: Class<T>): List<T> =
    listOfNotNull(type.takeIf { it.isInstance(this) }?.cast(this)) +
        ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).findAll(type) } } ?: emptyList())
