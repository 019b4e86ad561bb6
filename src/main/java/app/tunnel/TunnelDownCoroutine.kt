package app.tunnel

import org.amnezia.awg.Application as App
import org.amnezia.awg.backend.Tunnel.State as ConnectionState

// Sets the tunnel to DOWN through the backend, without a config.
internal suspend fun tunnelDown(tunnel: PeerStats) {
    // Runs on the caller's dispatcher; tunnelSwitch wraps it in Dispatchers.IO.
    App.getBackend().setState(ConnectionState.DOWN, tunnel, null)
}
