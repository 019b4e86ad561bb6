/*
 * After a network switch this waits five seconds, then reconnects through Watchdog each tunnel
 * that is still up, holding Watchdog's reconnect slot for the whole pass. NetworkChangeHandler
 * wraps one such run as a suspend lambda, and errors of type Exception are logged, not rethrown.
 */
package app.vpn.service

import android.util.Log
import org.amnezia.awg.backend.Tunnel.State as ConnectionState
import app.remotelog.NetworkType
import app.remotelog.RemoteLog
import app.remotelog.Watchdog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import org.amnezia.awg.Application

internal suspend fun onNetworkChange(app_: Application, oldNet: NetworkType, newNet: NetworkType) {
    // Debounce 5s before reconnecting
    delay(5000)
    try {
        val tunnelManager = app_.tunnelManager
        // The UP filter runs after the delay, so tunnels stopped during the wait are left out.
        val activeTunnels = tunnelManager.tunnels.await().filter { it.state == ConnectionState.UP }
        if (activeTunnels.isEmpty()) {
            Log.d("AmneziaWG/Application", "No active tunnels, skipping reconnection")
            return
        }
        RemoteLog.info("AmneziaWG/Application", "Reconnecting ${activeTunnels.size} tunnel(s) after network change: $oldNet -> $newNet (debounced)")

        // If another reconnect already holds the slot, this run returns instead of waiting, and
        // endReconnect is not reached because nothing was begun.
        if (!Watchdog.tryBeginReconnect(true)) {
            RemoteLog.info("AmneziaWG/Application", "onNetworkChange: another reconnect already in progress, skipping")
            return
        }
        try {
            for (tunnel in activeTunnels) {
                // Tunnel names look like "pz-<serverId>-..."
                val serverId = tunnel.name
                    .takeIf { it.startsWith("pz-") }
                    ?.removePrefix("pz-")?.substringBefore('-')?.toIntOrNull()
                // Example: "pz-42-fra" becomes "42-fra", then "42", then 42; "pz-x-fra" or "home"
                // give null and that tunnel is skipped with a warning.
                if (serverId == null) {
                    RemoteLog.warn("AmneziaWG/Application", "onNetworkChange: tunnel ${tunnel.name} has no parseable serverId, skipping", null)
                    continue
                }
                // A failure on one tunnel is logged and the loop moves on to the next.
                try {
                    Watchdog.reconnect(tunnel, serverId, "network_change_${oldNet}_to_$newNet")
                } catch (e: Exception) {
                    RemoteLog.error("AmneziaWG/Application", "Failed to reconnect tunnel ${tunnel.name}", e)
                }
            }
        } finally {
            // The finally block frees the slot even if the loop throws, so later network changes
            // can still reconnect.
            Watchdog.endReconnect()
        }
        // startTime is reset after any pass that held the slot, even one where every tunnel was
        // skipped or failed.
        app_.startTime = System.currentTimeMillis()
        RemoteLog.flush()
    } catch (e: Exception) {
        RemoteLog.error("AmneziaWG/Application", "Error during network change handling", e)
    }
}

/** The handler as MultiLambda launches it: one run of onNetworkChange. */
class NetworkChangeHandler(
    private val application: Application, private val oldNet: NetworkType, private val newNet: NetworkType,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope is ignored.
     */
    override suspend fun invoke(scope: CoroutineScope) = onNetworkChange(application, oldNet, newNet)
}
