package app.vpn.service

import android.net.Network
import android.util.Log

/**
 * Hands the current network to the VPN service as its underlying network. The tunnel library's
 * userspace backend stand-in runs no VpnService (it makes no VPN interface), so here the change is
 * only logged.
 */
object NetworkUpdater {
    @JvmStatic
    fun updateUnderlyingNetworks(networks: Array<Network>) {
        Log.d("AmneziaWG/NetworkUpdater", "Underlying networks: ${networks.joinToString()}; no VPN service runs")
    }
}
