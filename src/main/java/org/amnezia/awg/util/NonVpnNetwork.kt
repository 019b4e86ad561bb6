/*
 * Keeps the last reported non-VPN network and lets callers suspend until one arrives.
 */
package org.amnezia.awg.util

import android.net.Network
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

object NonVpnNetwork {
    @Volatile var current: Network? = null
    @Volatile internal var readyDeferred = CompletableDeferred<Network>()
    private var registered = false
}

suspend fun NonVpnNetwork.awaitReady(): Network? {
    current?.let { return it }

    // Returns null if nothing arrives within ten seconds.
    return withTimeoutOrNull(10_000L) {
        readyDeferred.await()
    }
}
