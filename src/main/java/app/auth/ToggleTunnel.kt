/*
 * Asks the given tunnel to flip its state, then closes the activity's whole task and asks the
 * system to rebind the quick settings tile so it can refresh. If the switch throws, it first logs
 * the error and shows it in a long toast, then does the same tile refresh and task close.
 */
package app.auth

import android.content.ComponentName
import android.service.quicksettings.TileService
import android.util.Log
import android.widget.Toast
import org.amnezia.awg.backend.Tunnel.State as ConnectionState
import app.remotelog.ErrorMessages
import app.tunnel.PeerStats
import org.amnezia.awg.QuickTileService
import org.amnezia.awg.activity.TunnelToggleActivity
import ru.podzamkom.android.R

class ToggleTunnel(private val tunnel: PeerStats, private val activity: TunnelToggleActivity) {
    suspend fun toggle() {
        try {
            tunnel.setStateAsync(ConnectionState.TOGGLE)
        } catch (throwable: Throwable) {
            // The tile refresh and finishAffinity run on both paths, so the activity never stays
            // open after a toggle attempt, whatever the outcome.
            val tileService = ComponentName(activity, QuickTileService::class.java)
            TileService.requestListeningState(activity, tileService)
            val message = activity.getString(R.string.toggle_error, ErrorMessages.describeError(throwable))
            Log.e("AmneziaWG/TunnelToggleActivity", message, throwable)
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
            activity.finishAffinity()
            return
        }

        val tileService = ComponentName(activity, QuickTileService::class.java)
        TileService.requestListeningState(activity, tileService)
        activity.finishAffinity()
    }
}
