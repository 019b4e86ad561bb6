package app.tunnel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.amnezia.awg.backend.TransferStats

// Fetches the tunnel's statistics on the IO dispatcher and stores them on the tunnel.
internal suspend fun tunnelConfig(tunnel: PeerStats): TransferStats {
    val stats = withContext(Dispatchers.IO) { tunnelStatus(tunnel) }
    // Stats and event 7 are set only on success; an exception leaves the old stats.
    tunnel.transferStats = stats
    tunnel.setEventId(7)
    return stats
}
