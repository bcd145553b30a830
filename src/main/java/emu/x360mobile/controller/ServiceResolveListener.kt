/*
 * Turns a resolved NSD service into LAN endpoints for the client, with IPv4 addresses ordered
 * first.
 */
package emu.x360mobile.controller

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build

class ServiceResolveListener(private val client: CompanionControllerClient) : NsdManager.ResolveListener {
    /**
     * Failed resolves are ignored, so nothing is published.
     */
    override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) = Unit

    override fun onServiceResolved(info: NsdServiceInfo) {
        val addresses = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            info.hostAddresses
        } else {
            @Suppress("DEPRECATION")
            listOfNotNull(info.host)
        }
        if (info.port <= 0) return
        // Duplicates are dropped, and the stable boolean sort puts IPv4 first while keeping the
        // rest in order.
        val endpoints = addresses
            .distinct()
            .sortedByDescending { it is java.net.Inet4Address }
            .map { CompanionControllerClient.LanEndpoint(it, info.port) }
        if (endpoints.isEmpty()) return
        client.discoveredEndpoints = endpoints
        // trySend never suspends; if the channel refuses, only discoveredEndpoints reflects this
        // result.
        client.discovered.trySend(endpoints.first())
    }
}
