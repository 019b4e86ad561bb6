/*
 * Shows the tunnel manager's active tunnel on the quick settings tile and toggles it on a tap. The
 * tile is refreshed each time the system starts listening. It is labelled with the tunnel's name,
 * or the app name when there is none, and is unavailable, active or inactive from the tunnel's
 * state.
 */
package org.amnezia.awg

import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import app.vpn.service.toggleTunnel
import kotlinx.coroutines.launch
import org.amnezia.awg.backend.Tunnel

/** The quick settings tile: shows the last-used tunnel's state, and a tap toggles that tunnel. */
class QuickTileService : TileService() {
    override fun onStartListening() {
        super.onStartListening()
        updateTile()
    }

    override fun onClick() {
        // With no active tunnel a tap does nothing; updateTile marks the tile unavailable in that
        // case.
        val tunnel = Application.getTunnelManager().activeTunnel ?: return
        Application.get().appScope.launch { toggleTunnel(tunnel, this@QuickTileService) }
    }

    fun updateTile() {
        val tile = qsTile ?: return
        val tunnel = Application.getTunnelManager().activeTunnel
        tile.label = tunnel?.name ?: getString(ru.podzamkom.android.R.string.app_name)
        tile.state = when {
            tunnel == null -> Tile.STATE_UNAVAILABLE
            tunnel.state == Tunnel.State.UP -> Tile.STATE_ACTIVE
            else -> Tile.STATE_INACTIVE
        }
        tile.updateTile()
    }
}
