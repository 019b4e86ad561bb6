/*
 * Flips the tunnel's state with TOGGLE and refreshes the tile. If either step throws anything, it
 * starts TunnelToggleActivity in a new task instead.
 */
package app.vpn.service

import android.content.Intent
import org.amnezia.awg.backend.Tunnel.State as ConnectionState
import app.tunnel.PeerStats
import org.amnezia.awg.QuickTileService
import org.amnezia.awg.activity.TunnelToggleActivity

internal suspend fun toggleTunnel(tunnel: PeerStats, context: QuickTileService) {
    try {
        tunnel.setStateAsync(ConnectionState.TOGGLE)
        context.updateTile()
    } catch (e: Throwable) {
        // Fall back to toggling from an activity
        val startActivityIntent = Intent(context, TunnelToggleActivity::class.java)
        startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(startActivityIntent)
    }
}
