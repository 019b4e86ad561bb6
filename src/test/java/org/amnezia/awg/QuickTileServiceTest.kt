/*
 * Tests the quick settings tile. A tap toggles the last used tunnel, and the tile shows that
 * tunnel's name and state. Without VPN consent, the tap starts TunnelToggleActivity, which asks
 * for consent, toggles on OK or shows an error toast on cancel, and finishes in both cases.
 */
package org.amnezia.awg

import android.app.Activity
import android.content.Intent
import android.service.quicksettings.Tile
import app.remotelog.Tunnels
import host.Host
import kotlinx.coroutines.runBlocking
import org.amnezia.awg.activity.TunnelToggleActivity
import org.amnezia.awg.backend.Tunnel
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import ru.podzamkom.android.R

@RunWith(RobolectricTestRunner::class)
class QuickTileServiceTest {
    private val app = RuntimeEnvironment.getApplication() as Application

    @Before
    fun signIn() = Tunnels.signedIn()

    @Test
    fun tapTogglesTheLastUsedTunnelAndTheTileShowsItsState() {
        val tunnel = Tunnels.up()
        val tile = Robolectric.setupService(QuickTileService::class.java)
        tile.onStartListening()
        // With one tunnel up, the tile is active and labelled with that tunnel's name.
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        assertEquals(tunnel.name, tile.qsTile.label)
        tile.onClick()
        Host.await { tile.qsTile.state == Tile.STATE_INACTIVE }
        assertEquals(Tunnel.State.DOWN, tunnel.state)
    }

    /** Toggles from the tile without VPN consent; the activity asks for it, and the user answers. */
    private fun toggleAnswering(answer: Int) {
        // A non-null prepare result makes the app treat VPN consent as missing.
        ShadowVpnService.setPrepareResult(Intent("consent $answer"))
        // Clears earlier launches so the next started activity is the one the tile starts.
        shadowOf(app).clearNextStartedActivities()
        Robolectric.setupService(QuickTileService::class.java).onClick()
        Host.await { shadowOf(app).peekNextStartedActivity() != null }
        // Builds the toggle activity from the exact intent the tile started.
        val activity = Robolectric.buildActivity(TunnelToggleActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        Host.await { shadowOf(activity).peekNextStartedActivityForResult() != null }
        // On OK, prepare must return null before the result arrives, or the activity would still
        // see no consent.
        if (answer == Activity.RESULT_OK) ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, answer, null)
        Host.await { activity.isFinishing }
    }

    @Test
    fun withoutConsentTheToggleActivityAsksTogglesOrTellsWhyAndCloses() {
        val tunnel = Tunnels.up()
        // The tunnel is taken down first, so a successful toggle brings it up.
        runBlocking { tunnel.setStateAsync(Tunnel.State.DOWN) }
        toggleAnswering(Activity.RESULT_OK)
        assertEquals(Tunnel.State.UP, tunnel.state)
        runBlocking { tunnel.setStateAsync(Tunnel.State.DOWN) }
        toggleAnswering(Activity.RESULT_CANCELED)
        assertEquals(Tunnel.State.DOWN, tunnel.state)
        // On cancel the tunnel stays down and the toast wraps the not-authorized error in the
        // toggle error text.
        assertEquals(app.getString(R.string.toggle_error, app.getString(R.string.vpn_not_authorized_error)),
            ShadowToast.getTextOfLatestToast())
    }
}
