package app.vpn.service

import app.core.App

internal suspend fun enableTunnels() {
    val application = App.getApplication()
    val tunnelManager = application.tunnelManager
    // Nothing is caught here; failures from restoreState reach the caller.
    tunnelManager.restoreState(true)
}
