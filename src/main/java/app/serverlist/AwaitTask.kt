package app.serverlist

import app.tunnel.PeerConfig

/**
 * Adds no timeout; the caller waits as long as the tunnel list takes.
 */
suspend fun await(config: PeerConfig): Any? {
            return config.tunnels.await()
    }
