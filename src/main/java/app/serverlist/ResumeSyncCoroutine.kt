/*
 * Brings the list fragment's connected-server state in line with the tunnel reported as active, on
 * resume. An active id is adopted and any pending connect cleared; with none active, a stale
 * connected id is cleared and the status set to idle. Failures are only logged.
 */
package app.serverlist

import app.remotelog.RemoteLog

class ResumeSyncCoroutine(private val service: ServerListFragment) {
    suspend operator fun invoke() {
        try {
            val svc = service
            val active = svc.resolveActivePzServerId()
            if (!svc.isAdded) return
            val logTag = svc.logTag
            if (active != null) {
                // Already in sync and no connection attempt pending
                if (svc.connectedServerId == active && svc.connectingServerId == null) return
                svc.connectedServerId = active
                svc.connectingServerId = null
                RemoteLog.info(logTag, "onResume: synced connectedServerId=$active")
                svc.updateServerAdapter()
                svc.refreshStatus()
                return
            }
            // Skipped while a connection attempt is pending, so an in-progress connect is not
            // shown as idle.
            if (svc.connectedServerId != null && svc.connectingServerId == null) {
                RemoteLog.info(logTag, "onResume: no active tunnel (cache+kernel both empty), clearing connectedServerId")
                svc.connectedServerId = null
                svc.updateServerAdapter()
                svc.updateStatusView(ConnectionState.IDLE, null)
            }
        } catch (e: Exception) {
            RemoteLog.error(service.logTag, "onResume sync failed", e)
        }
    }
}
