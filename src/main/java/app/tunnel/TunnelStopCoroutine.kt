package app.tunnel

import org.amnezia.awg.Application as App

// Calls stop on the backend and returns its result.
internal suspend fun tunnelStop() = run {
    // run returns this call's result, so tunnelStop returns whatever stop() returns.
    App.getBackend().stop()
}
