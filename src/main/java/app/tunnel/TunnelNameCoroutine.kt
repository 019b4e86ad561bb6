package app.tunnel

import app.remotelog.ErrorMessageEmitter
import app.remotelog.RootChecker
import e2.App
import n2.MediaTypeFactory
import org.amnezia.awg.Application

// Writes the tunnel's name, or null without a tunnel, into the app's store.
internal suspend fun tunnelName(tunnel: PeerStats?) {
    RootChecker.instance
    // A null tunnel gives a null name, which is still written rather than skipped.
    val name = tunnel?.name
    Application.userAgent
    MediaTypeFactory.update(App.getDataStore(), ErrorMessageEmitter(name))
}
