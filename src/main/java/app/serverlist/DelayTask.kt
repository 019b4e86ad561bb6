package app.serverlist

import core.App
import kotlinx.coroutines.withTimeoutOrNull

// Reads the tunnel state, bounded to 300 ms.
private suspend fun delayTask(): Any? = withTimeoutOrNull(300L) { App.getTunnelManager().state() }
