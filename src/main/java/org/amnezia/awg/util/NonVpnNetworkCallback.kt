/*
 * Feeds NonVpnNetwork from connectivity callbacks: a reported network becomes current and
 * completes the shared deferred, waking any awaitReady callers; losing the current network clears
 * it and swaps in a fresh deferred so later waits block again.
 */
package org.amnezia.awg.util

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log
import kotlinx.coroutines.CompletableDeferred

private const val TAG = "PZ/NonVpnNetwork"

internal class NonVpnNetworkCallback : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        Log.d(TAG, "onAvailable: $network")
        NonVpnNetwork.current = network
        if (!NonVpnNetwork.readyDeferred.isCompleted) NonVpnNetwork.readyDeferred.complete(network)
    }

    override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
        // Here a network counts only if it has internet and no VPN transport, whereas onAvailable
        // stores any network it receives.
        if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            NonVpnNetwork.current = network
            if (!NonVpnNetwork.readyDeferred.isCompleted) NonVpnNetwork.readyDeferred.complete(network)
        }
    }

    override fun onLost(network: Network) {
        Log.d(TAG, "onLost: $network")
        // Losing a network other than the current one changes nothing.
        if (NonVpnNetwork.current == network) {
            NonVpnNetwork.current = null
            // Reset deferred so awaitReady() will wait for new network
            if (NonVpnNetwork.readyDeferred.isCompleted) {
                NonVpnNetwork.readyDeferred = CompletableDeferred()
            }
        }
    }
}
