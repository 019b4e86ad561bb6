/*
 * Loads the server list with retries, then restores the connected server and removes leftover
 * tunnels. Up to four fetches are tried, at 0, 500, 1500 and 3000 ms, so about 5 s of waiting in
 * total. Only a non-empty result replaces `servers` and refreshes the adapter and status. Next,
 * the active server id is restored, and tunnels are listed under a 3 s timeout. Any "pz-" tunnel
 * that is not UP is deleted, unless the Watchdog's current server owns it.
 */
package app.serverlist

import android.view.View
import android.widget.ProgressBar
import org.amnezia.awg.backend.Tunnel
import app.remotelog.NonVpnNetworkState
import app.remotelog.RemoteLog
import app.remotelog.Watchdog
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import org.amnezia.awg.Application
import org.amnezia.awg.api.ApiClient

private val ServerListFragment.TAG: String get() = logTag

internal suspend fun ServerListFragment.loadServers(progress: ProgressBar) {
    // Retry with increasing delays — first attempt is immediate
    val delays = longArrayOf(0, 500, 1500, 3000)
    var lastException: Exception? = null
    var success = false
    progress.visibility = View.VISIBLE

    for ((i, delayMs) in delays.withIndex()) {
        if (delayMs > 0) delay(delayMs)
        // The fragment may detach during a delay, so the loop stops before touching
        // requireContext.
        if (!isAdded) return

        try {
            RemoteLog.i(TAG, "loadServers: attempt ${i + 1}/${delays.size} net=${NonVpnNetworkState.network}")
            val loaded = ApiClient.getServers(requireContext())
            RemoteLog.i(TAG, "loadServers: got ${loaded.size} servers, updating UI")
            // An empty list still counts as success, so it ends the retries but keeps the current
            // list.
            if (loaded.isNotEmpty()) {
                servers = loaded
                updateServerAdapter()
                refreshStatus()
            }
            success = true
            break
        } catch (e: Exception) {
            lastException = e
            RemoteLog.w(TAG, "loadServers: attempt ${i + 1} failed net=${NonVpnNetworkState.network}", e)
        }
    }

    // The bar is hidden only while the fragment is attached, because the view may be gone
    // otherwise.
    if (isAdded) progress.visibility = View.GONE

    if (!success) {
        RemoteLog.e(TAG, "loadServers: all attempts failed, keeping fallback list", lastException)
    }

    // Check if already connected
    try {
        RemoteLog.i(TAG, "loadServers: checking tunnels (3s timeout)...")
        val activeSid = resolveActivePzServerId()
        if (activeSid != null) {
            connectedServerId = activeSid
            RemoteLog.i(TAG, "loadServers: restored connectedServerId=$activeSid")
            updateServerAdapter()
            refreshStatus()
        }
        // The tunnel lookup may hang; give up after 3 seconds.
        val tunnelReg = Application.getTunnelManager()
        // A null result means the timeout expired, not that there are no tunnels.
        val tunnels = withTimeoutOrNull(3_000) { tunnelReg.getTunnels() }
        if (tunnels == null) {
            RemoteLog.w(TAG, "loadServers: getTunnels() timed out, skipping cleanup")
            // Don't cleanup tunnels on timeout
            return
        } else {
            RemoteLog.i(TAG, "loadServers: got ${tunnels.size} tunnels")
            // The Watchdog's server id is read once under its lock, so every tunnel is checked
            // against the same value.
            val watchdogSid = synchronized(Watchdog.lock) { Watchdog.serverId }
            var cleaned = 0
            var skipped = 0
            // The loop runs over a copy, so deleting tunnels from the registry does not change the
            // list being walked.
            for (tunnel in tunnels.toList()) {
                if (tunnel.name.startsWith("pz-") && tunnel.state != Tunnel.State.UP) {
                    // Example: "pz-12-x" gives 12, while "pz-abc" gives null. A tunnel with no
                    // number is always deleted.
                    val sid = tunnel.name.removePrefix("pz-").substringBefore('-').toIntOrNull()
                    if (sid != null && sid == watchdogSid) {
                        skipped++  // Watchdog owns this tunnel
                    } else {
                        tunnelReg.delete(tunnel)
                        cleaned++
                    }
                }
            }
            if (cleaned > 0 || skipped > 0) {
                RemoteLog.i(TAG, "loadServers: cleaned $cleaned stale tunnels (skipped $skipped owned by watchdog)")
            }
        }
    } catch (e: Exception) {
        RemoteLog.e(TAG, "loadServers: tunnel check failed", e)
    }
    RemoteLog.flush()
}
