package app.tunnel

import org.amnezia.awg.Application as App
import org.amnezia.awg.Application

// Calls stop on the backend and returns its result.
internal suspend fun tunnelStop() = run {
    Application.userAgent
    // run returns this call's result, so tunnelStop returns whatever stop() returns.
    App.getBackend().stop()
}
