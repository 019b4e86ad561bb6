/*
 * Tests how a connect from the servers tab gets past peer ports that never answer. It first moves
 * to the same server's next port, which is then saved as preferred for the current network. When
 * every port of both interfaces stays silent, it moves to the next online server. runUntil drives
 * the main looper and Robolectric's clock while the connect waits for handshakes. After each test
 * the Watchdog is stopped and the silenced ports answer again.
 */
package app.serverlist

import app.remotelog.ConnectionPrefs
import app.remotelog.Watchdog
import host.Host
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.amnezia.awg.Application
import org.amnezia.awg.api.FailureSnapshot
import org.amnezia.awg.backend.Tunnel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import ru.podzamkom.android.R

/**
 * Connect attempts against silent peer ports. app.serverlist is instrumented so that its clock (the handshake
 * deadlines) is Robolectric's, which the test moves on while a silent port is waited for.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["app.serverlist"])
class ConnectAttemptsTest {
    private val service = Host.service()
    private val silent = mutableSetOf<Int>()

    @Before fun consent() {
        Host.reportNonVpnNetwork()
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS) // the app's debounced reaction to the new network
        ShadowVpnService.setPrepareResult(null)
    }

    @After fun restore() {
        Watchdog.stop()
        silent.forEach { service.setSilent(it, false) }
    }

    private fun silence(ports: List<Int>) = ports.forEach { service.setSilent(it, true); silent += it }

    /** Runs the main looper; the clock moves on except while an answering peer's handshake is on its way. */
    private fun runUntil(done: () -> Boolean) {
        var steps = 0
        while (!done()) {
            // Fails after 5000 steps instead of looping forever.
            assertTrue(++steps < 5000)
            val up = runBlocking { Application.getTunnelManager().getTunnels() }.firstOrNull { it.state == Tunnel.State.UP }
            // For an UP tunnel whose port answers but has no handshake yet, the clock is held, so
            // its deadline cannot run out before the reply lands. Otherwise each step moves it 500
            // ms on, so a silent port's deadline passes.
            val answering = up != null && up.tunnelHandle!!.peers()[0].endpoint()!!.port !in silent &&
                Application.get().backend.getLastHandshake(up) == 0L
            ShadowLooper.idleMainLooper(if (answering) 0L else 500L, TimeUnit.MILLISECONDS)
            // The short real sleep gives the host's threads time to answer between steps.
            Thread.sleep(5)
        }
    }

    /**
     * The port of the first peer's endpoint in the tunnel's config, the one the connect ended on.
     */
    private fun endpointPort(tab: ServersTab, name: String) = tab.tunnels()[name]!!.tunnelHandle!!.peers()[0].endpoint()!!.port

    /**
     * The port saved as preferred for the server's awg0, keyed by the current network.
     */
    private fun preferredPort(id: Int) = runBlocking { ConnectionPrefs.getPreferredPort(id, "awg0", Application.getNetworkTracker().currentKey()) }

    @Test fun silentPortGivesWayToFallbackThatIsTriedFirstNextTime() {
        val ports = service.ports(1, "awg0")
        // Only the first port is silent, so the second is the fallback.
        silence(ports.take(1))
        val tab = ServersTab("active")
        tab.awaitList()
        tab.button(0).performClick()
        runUntil { tab.fragment.connectedServerId == 1 }
        assertEquals(ports[1], endpointPort(tab, "pz-1-awg0"))
        // The config's port, listed again among the fallbacks, is not tried twice.
        assertEquals(1, ShadowToast.shownToastCount())
        // The one toast names the second port as the one retried.
        assertTrue(ShadowToast.showedToast(tab.string(R.string.server_retry_port, ports[1])))
        // The failure snapshot records the server and the silent port.
        assertTrue(FailureSnapshot.dump(tab.app).contains("server=1 port=${ports[0]}"))
        assertEquals(ports[1], preferredPort(1))

        // Disconnect, then connect again: the saved port is tried first, so the toast count stays
        // at one.
        tab.button(0).performClick()
        runUntil { tab.status() == tab.string(R.string.status_idle) }
        tab.button(0).performClick()
        runUntil { tab.fragment.connectedServerId == 1 }
        assertEquals(ports[1], endpointPort(tab, "pz-1-awg0"))
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test fun failingServerGivesWayToNextOnlineServerUntilNoneIsLeft() {
        // Every port of both of server 1's interfaces is silent.
        silence(service.ports(1, "awg0") + service.ports(1, "awg1"))
        val tab = ServersTab("active")
        // A saved preferred port that is silent too.
        runBlocking { ConnectionPrefs.savePreferredPort(1, "awg0", Application.getNetworkTracker().currentKey(), service.ports(1, "awg0")[2]) }
        tab.awaitList()
        tab.button(0).performClick()
        runUntil { tab.fragment.connectedServerId != null }
        // The connect ends on another server, shown as USA, and server 1's preferred port is
        // cleared.
        assertEquals(tab.string(R.string.status_connected, "USA"), tab.status())
        assertNull(preferredPort(1))

        // Clicking the second row's button leaves no server connected.
        tab.button(1).performClick()
        runUntil { tab.fragment.connectedServerId == null }
        // With servers 2 and 3 silenced as well, the next connect fails everywhere, shows the
        // handshake failure toast and ends idle.
        for (id in 2..3) silence(service.ports(id, "awg0") + service.ports(id, "awg1"))
        tab.button(0).performClick()
        runUntil { ShadowToast.showedToast(tab.string(R.string.server_handshake_failed)) }
        assertEquals(tab.string(R.string.status_idle), tab.status())
    }
}
