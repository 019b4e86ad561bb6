package app.remotelog

import android.net.Network

/**
 * Fetches the active network.
 * 
 * This object provides a simple way to get the current active network.
 */
object ActiveNetworkFetcher {
    /**
     * Fetches the active network.
     * Suspends until a network has been delivered.
     */
    suspend fun fetch(): Network? {
        // Wait until the first network has been delivered
        synchronized(NonVpnNetworkState.lock) {
            // Only reading networkReady holds the lock; the await happens outside it, since a
            // coroutine cannot suspend inside synchronized.
            NonVpnNetworkState.state
        }.await()
        // Return the current network if there is one
        NonVpnNetworkState.network?.let { return it }
        // Otherwise, wait for the next delivered network
        return synchronized(NonVpnNetworkState.lock) {
            NonVpnNetworkState.state
        }.await()
    }
}
