/*
 * Extension on ServerListFragment that tears down the local tunnel, then notifies the API, then
 * clears connectedServerId and refreshes the list and idle badge; any other failure is logged and
 * shown as a toast.
 */
package org.amnezia.awg.fragment

import android.widget.Toast

import org.amnezia.awg.api.ApiClient
import org.amnezia.awg.api.ServerInfo
import app.remotelog.RemoteLog

import ru.podzamkom.android.R

suspend fun ServerListFragment.disconnectFromServer(server: ServerInfo) {
    try {
        disconnectCurrentTunnel()
        try {
            // An API failure is swallowed so the local state still resets.
            ApiClient.disconnect(requireContext(), server.id)
        } catch (e: Exception) {
            // Non-fatal
        }
        connectedServerId = null
        updateList()
        updateStatusBadge(ServerListFragment.BadgeState.IDLE, null)
    } catch (e: Exception) {
        RemoteLog.e(TAG, "Failed to disconnect", e)
        if (isAdded) {
            Toast.makeText(
                context,
                getString(R.string.server_disconnect_error, e.message ?: ""),
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
