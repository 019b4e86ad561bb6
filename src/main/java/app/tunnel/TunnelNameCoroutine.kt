package app.tunnel

import app.remotelog.ErrorMessageEmitter
import app.remotelog.RootChecker
import org.amnezia.awg.Application

// Writes the tunnel's name, or null without a tunnel, into the app's store.
internal suspend fun tunnelName(tunnel: PeerStats?) {
    RootChecker
    // A null tunnel gives a null name, which is still written rather than skipped.
    val name = tunnel?.name
    Application.userAgent
    RootChecker.edit(ErrorMessageEmitter(name, null))
}
