/*
 * Takes the tunnel out of the manager's list and active slot, brings it down if it was UP, then
 * runs tunnelSwitchBody on the IO dispatcher. If either step throws, it brings the tunnel back up
 * if it was UP, restores the list and active slot, and rethrows.
 */
package app.tunnel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.amnezia.awg.backend.Tunnel.State as ConnectionState

internal suspend fun tunnelSwitch(tunnel: PeerStats, tunnelManager: PeerConfig) {
    // The state is read before anything changes, so the rollback restarts only a tunnel that was
    // UP.
    val previousState = tunnel.state
    val tunList = tunnelManager.getTunnels()
    val wasActive = tunnel == tunnelManager.activeTunnel

    if (wasActive) tunnelManager.setActiveTunnel(null)
    tunList.remove(tunnel)

    // On failure the tunnel is put back; on success it stays removed.
    try {
        if (previousState == ConnectionState.UP)
            withContext(Dispatchers.IO) { tunnelDown(tunnel) }
        try {
            withContext(Dispatchers.IO) { tunnelSwitchBody(tunnel, tunnelManager) }
        } catch (e: Throwable) {
            if (previousState == ConnectionState.UP)
                withContext(Dispatchers.IO) { tunnelUp(tunnel) }
            throw e
        }
    } catch (e: Throwable) {
        tunList.add(tunnel)
        if (wasActive) tunnelManager.setActiveTunnel(tunnel)
        throw e
    }
}
