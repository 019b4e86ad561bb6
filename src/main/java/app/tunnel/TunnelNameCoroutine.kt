package app.tunnel

import app.remotelog.ErrorMessageEmitter
import app.remotelog.RootChecker

// Writes the tunnel's name, or null without a tunnel, into the app's store.
internal suspend fun tunnelName(tunnel: PeerStats?) {
    // A null tunnel gives a null name, which is still written rather than skipped.
    val name = tunnel?.name
    RootChecker.edit(ErrorMessageEmitter(name, null))
}
