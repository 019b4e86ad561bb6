package app.tunnel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.amnezia.awg.config.Config

// Obtains the tunnel handle on the IO dispatcher and stores it on the tunnel.
internal suspend fun tunnelStart(tunnel: PeerStats, mgr: PeerConfig): Config {
    val h = withContext(Dispatchers.IO) { tunnelStartBody(tunnel, mgr) }
    // Stored only after the IO call returns; if tunnelStartBody throws, the old handle stays.
    tunnel.tunnelHandle = h
    tunnel.setEventId(1)
    return h
}
