/*
 * Asks the global application's tunnel manager to restore tunnel state, passing true.
 */
package app.vpn.service

import org.amnezia.awg.Application as App

internal suspend fun enableTunnels() {
    val application = App.get()
    val tunnelManager = application.tunnelManager
    tunnelManager.restoreState(true)
}
