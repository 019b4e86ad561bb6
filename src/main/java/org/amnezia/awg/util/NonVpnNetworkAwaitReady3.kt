package org.amnezia.awg.util

import android.net.Network
import kotlinx.coroutines.withTimeoutOrNull

suspend fun NonVpnNetwork.awaitReady(): Network? {
    current?.let { return it }

    // Yields null when no non-VPN network appears within 10 seconds.
    return withTimeoutOrNull(10_000L) {
        readyDeferred.await()
    }
}
