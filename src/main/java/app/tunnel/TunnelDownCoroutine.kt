package app.tunnel

import e2.App
import org.amnezia.awg.Application
import q6.ConnectionState

// Sets the tunnel to DOWN through the backend, without a config.
internal suspend fun tunnelDown(tunnel: PeerStats) {
    Application.userAgent
    // Runs on the caller's dispatcher; tunnelSwitch wraps it in Dispatchers.IO.
    App.getBackend().setState(ConnectionState.DOWN, tunnel, null)
}
