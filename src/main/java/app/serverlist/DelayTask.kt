package app.serverlist

import org.amnezia.awg.Application
import kotlinx.coroutines.withTimeoutOrNull

// Reads the tunnel state, bounded to 300 ms.
private suspend fun delayTask(): Any? = withTimeoutOrNull(300L) { Application.getTunnelManager().getTunnels() }
