/*
 * Loads the server list with retries, then reconciles local tunnels: an UP tunnel named with "pz-"
 * restores connectedServerId, and other "pz-" tunnels are deleted. A failed fetch keeps the
 * existing list. Tunnel work has its own try-catch and a 3 s timeout, and the log is flushed at
 * the end.
 */
package org.amnezia.awg.fragment

import android.view.View
import android.widget.ProgressBar

import kotlinx.coroutines.withTimeoutOrNull

import org.amnezia.awg.Application
import org.amnezia.awg.api.ApiClient
import org.amnezia.awg.backend.Tunnel
import app.remotelog.NonVpnNetworkState
import app.remotelog.RemoteLog

suspend fun ServerListFragment.loadServers(progress: ProgressBar) {
    // Retry a few times with increasing delays before giving up.
    val retryDelays = longArrayOf(0L, 500L, 1500L, 3000L)
    var ok = false
    var lastError: Exception? = null
    // Four attempts, each preceded by its delay, so the first is immediate and the last starts
    // after 5 s of waiting (0+500+1500+3000).
    for ((attempt, delay) in retryDelays.withIndex()) {
        if (delay > 0) kotlinx.coroutines.delay(delay)
        // A detached fragment ends the whole function here, skipping the progress hide and the
        // tunnel checks.
        if (!isAdded) return
        try {
            RemoteLog.i(TAG, "loadServers: attempt ${attempt + 1}/${retryDelays.size} net=${NonVpnNetworkState.network}")
            val result = ApiClient.getServers(requireContext())
            RemoteLog.i(TAG, "loadServers: got ${result.size} servers, updating UI")
            // An empty result counts as success but leaves the previous servers list untouched.
            if (result.isNotEmpty()) {
                servers = result
                updateList()
                currentBadgeStateAfterListUpdate()
            }
            ok = true
            break
        } catch (e: Exception) {
            lastError = e
            RemoteLog.w(TAG, "loadServers: attempt ${attempt + 1} failed net=${NonVpnNetworkState.network}", e)
        }
    }

    if (isAdded) progress.visibility = View.GONE
    if (!ok) {
        RemoteLog.e(TAG, "loadServers: all attempts failed, keeping fallback list", lastError)
    }

    // Tunnel restore and cleanup run in their own try-catch
    try {
        RemoteLog.i(TAG, "loadServers: checking tunnels (3s timeout)...")
        val manager = Application.getTunnelManager()
        // Give up on getTunnels() after 3s.
        val allTunnels = withTimeoutOrNull(3_000) { manager.getTunnels() }
        if (allTunnels == null) {
            RemoteLog.w(TAG, "loadServers: getTunnels() timed out", null)
            // This return skips restore, cleanup and the final flush.
            return
        } else {
            RemoteLog.i(TAG, "loadServers: got ${allTunnels.size} tunnels")

            // Restore connection state if a pz-* tunnel is currently UP
            val upTunnel = allTunnels.firstOrNull {
                it.name.startsWith("pz-") && it.state == Tunnel.State.UP
            }
            if (upTunnel != null) {
                // The id is the text between "pz-" and the next hyphen, so "pz-12-x" gives "12";
                // with no further hyphen the whole remainder is used.
                val serverPart = upTunnel.name.removePrefix("pz-").substringBefore('-')
                val restoredId = serverPart.toIntOrNull()
                // Restores only if the id parses and matches a loaded server.
                if (restoredId != null && servers.any { it.id == restoredId }) {
                    connectedServerId = restoredId
                    RemoteLog.i(TAG, "loadServers: restored connectedServerId=$restoredId from ${upTunnel.name}")
                    updateList()
                    currentBadgeStateAfterListUpdate()
                }
            }

            // Remove pz-* tunnels that are not UP
            var cleaned = 0
            for (tunnel in allTunnels) {
                if (tunnel.name.startsWith("pz-") && tunnel.state != Tunnel.State.UP) {
                    // The per-tunnel catch stops one failed delete from blocking the rest.
                    try {
                        manager.delete(tunnel)
                        cleaned++
                    } catch (e: Exception) {
                        // Non-fatal
                    }
                }
            }
            if (cleaned > 0) {
                RemoteLog.i(TAG, "loadServers: cleaned $cleaned stale tunnels")
            }
        }
    } catch (e: Exception) {
        RemoteLog.e(TAG, "loadServers: tunnel check failed", e)
    }

    RemoteLog.flush()
}
