package app.tunnel

import org.amnezia.awg.Application as App
import org.amnezia.awg.backend.Tunnel.State as ConnectionState

// Sets the tunnel to UP through the backend, with the tunnel's own config.
internal suspend fun tunnelUp(tunnel: PeerStats) {
    // describe() is called on every raise, so the current config is sent.
    App.getBackend().setState(ConnectionState.UP, tunnel, tunnel.describe())
}
