package app.tunnel

import org.amnezia.awg.Application as App
import org.amnezia.awg.backend.TransferStats

// Asks the backend for the tunnel's statistics.
internal suspend fun tunnelStatus(tunnel: PeerStats): TransferStats {
    // Runs on the caller's dispatcher; tunnelConfig calls it inside Dispatchers.IO.
    return App.getBackend().status(tunnel)
}
