package app.vpn.service

import app.remotelog.RemoteLog
import org.amnezia.awg.Application

internal suspend fun initializeApplication(app_: Application) {
    // A failure is logged and handed to everyone awaiting backendDeferred, so none waits forever.
    try {
        RemoteLog.info("AmneziaWG/Application", "Initializing backend...")
        app_.backend = Application.resolveBackend(app_)
        app_.backendDeferred.complete(app_.backend!!)
        RemoteLog.info("AmneziaWG/Application", "Backend ready: ${app_.backend!!.javaClass.simpleName}")
        // Runs after ioDispatcher is completed, so waiters may resume before the network is bound.
        app_.networkState.bindNetwork()
    } catch (t: Throwable) {
        RemoteLog.error("AmneziaWG/Application", "Backend init failed", t)
        app_.backendDeferred.completeExceptionally(t)
    }
}
