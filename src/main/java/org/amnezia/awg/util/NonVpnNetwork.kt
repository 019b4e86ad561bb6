package org.amnezia.awg.util

import android.net.Network
import kotlinx.coroutines.CompletableDeferred

object NonVpnNetwork {
    /**
     * Volatile because connectivity callbacks write this on their own thread while awaitReady
     * reads it from coroutines.
     */
    @Volatile var current: Network? = null
    /**
     * Replaced with a new deferred after loss, since a completed one cannot complete again.
     */
    @Volatile internal var readyDeferred = CompletableDeferred<Network>()
    private var registered = false
}
