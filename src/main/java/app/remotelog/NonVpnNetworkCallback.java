/*
 * Tracks a usable non-VPN network in the shared NonVpnNetworkState. Available networks, and
 * networks reporting suitable capabilities, are stored and complete the pending deferred. Losing
 * the stored network clears it and swaps in a fresh deferred. All updates happen under
 * NonVpnNetworkState.lock.
 */
package app.remotelog;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CompletableDeferredKt;
import kotlinx.coroutines.Job;

public final class NonVpnNetworkCallback extends ConnectivityManager.NetworkCallback {
    @Override
    public final void onAvailable(Network network) {
        Intrinsics.checkNotNullParameter(network, "network");
        // Any reported network is stored without a capability check; filtering happens only in
        // onCapabilitiesChanged.
        Log.d("PZ/NonVpnNetwork", "onAvailable: " + network);
        // The lock keeps network and state consistent with onLost. The state is handed the network
        // only while it is not yet completed.
        synchronized (NonVpnNetworkState.lock) {
            NonVpnNetworkState.network = network;
            if (!NonVpnNetworkState.state.isCompleted()) {
                NonVpnNetworkState.state.complete(network);
            }
        }
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
        Intrinsics.checkNotNullParameter(network, "network");
        Intrinsics.checkNotNullParameter(caps, "caps");
        // Only networks with internet capability and no VPN transport are recorded; others leave
        // the state untouched.
        if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            synchronized (NonVpnNetworkState.lock) {
                NonVpnNetworkState.network = network;
                if (!NonVpnNetworkState.state.isCompleted()) {
                    NonVpnNetworkState.state.complete(network);
                }
            }
        }
    }

    @Override
    public final void onLost(Network network) {
        Intrinsics.checkNotNullParameter(network, "network");
        Log.d("PZ/NonVpnNetwork", "onLost: " + network);
        synchronized (NonVpnNetworkState.lock) {
            // Losing a network other than the stored one is ignored, so dropping a secondary
            // network keeps the current choice.
            if (Intrinsics.areEqual(NonVpnNetworkState.network, network)) {
                NonVpnNetworkState.network = null;
                // A completed state is replaced so that waiters block until a new network appears
                if (NonVpnNetworkState.state.isCompleted()) {
                    NonVpnNetworkState.state = CompletableDeferredKt.CompletableDeferred((Job) null);
                }
            }
        }
    }
}
