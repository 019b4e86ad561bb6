package app.remotelog;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

public final class NonVpnNetworkCallback extends ConnectivityManager.NetworkCallback {
    @Override
    public final void onAvailable(Network network) {
        d5.i.e(network, "network");
        Log.d("PZ/NonVpnNetwork", "onAvailable: " + network);
        // The lock keeps network and state consistent with onLost. The state is handed the network
        // only while F() is still a y0_2.
        synchronized (NonVpnNetworkState.lock) {
            NonVpnNetworkState.network = network;
            if (NonVpnNetworkState.state.F() instanceof m5.y0_2) {
                NonVpnNetworkState.state.L(network);
            }
        }
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
        d5.i.e(network, "network");
        d5.i.e(caps, "caps");
        // Only a network that passes both capability checks is recorded. Other capability updates
        // are ignored without logging.
        if (caps.hasCapability(12) && !caps.hasTransport(4)) {
            synchronized (NonVpnNetworkState.lock) {
                NonVpnNetworkState.network = network;
                if (NonVpnNetworkState.state.F() instanceof m5.y0_2) {
                    NonVpnNetworkState.state.L(network);
                }
            }
        }
    }

    @Override
    public final void onLost(Network network) {
        d5.i.e(network, "network");
        Log.d("PZ/NonVpnNetwork", "onLost: " + network);
        synchronized (NonVpnNetworkState.lock) {
            // Losing any network other than the recorded one leaves network and state untouched.
            if (d5.i.a(NonVpnNetworkState.network, network)) {
                NonVpnNetworkState.network = null;
                // A completed state is replaced so that waiters block until a new network appears
                if (!(NonVpnNetworkState.state.F() instanceof m5.y0_2)) {
                    NonVpnNetworkState.state = m5.c0_2.a();
                }
            }
        }
    }
}
