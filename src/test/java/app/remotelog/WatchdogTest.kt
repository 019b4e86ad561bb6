/*
 * Tests the Watchdog's reconnect of a tunnel whose last handshake is stale. It is started in four
 * ways: the app coming back to the foreground, the scheduled alarm, the poll loop and direct
 * triggerReconnect calls. Each test starts signed in with a reset Watchdog, and Tunnels.stale
 * moves the handshake 200 s back. The later tests check the retry count, the move to the awg1
 * interface on the fifth failed attempt and the pause when no interface answers.
 */
package app.remotelog

import android.app.AlarmManager
import android.content.Intent
import app.serverlist.ServersTab
import host.Host
import kotlinx.coroutines.runBlocking
import org.amnezia.awg.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import ru.podzamkom.android.R

@RunWith(RobolectricTestRunner::class)
class WatchdogTest {
    private val app = RuntimeEnvironment.getApplication() as Application
    /**
     * The alarms the AlarmManager shadow holds, read afresh on each use.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
    private fun tunnels() = runBlocking { Application.getTunnelManager().getTunnels() }

    @Before
    fun signIn() = Tunnels.signedIn()

    @Test
    fun staleTunnelComesBackOnReturnToTheAppAndOnTheAlarmUntilDisconnect() {
        val tab = ServersTab("active")
        tab.awaitList()
        tab.button(0).performClick()
        // A positive serverId shows the connect from the servers tab has handed its server to the
        // Watchdog; it is -1 after disconnect.
        Host.await { Watchdog.serverId > 0 }
        val tunnel = tunnels()["pz-${Watchdog.serverId}-awg0"]!!
        Tunnels.stale(tunnel)
        // Pausing and resuming the activity is the return to the app that must reconnect the stale
        // tunnel.
        tab.activity.pause().resume()
        Tunnels.awaitFresh(tunnel)
        Tunnels.stale(tunnel)
        val alarm = alarms.single()
        // Firing the alarm's PendingIntent by hand runs the tick as the system would.
        alarm.operation!!.send()
        Tunnels.awaitFresh(tunnel)
        // The tick schedules a new, later alarm, so exactly one alarm stays set.
        Host.await { alarms.single().triggerAtMs > alarm.triggerAtMs }
        Host.await { tab.button(0).text == tab.string(R.string.server_disconnect) }
        tab.button(0).performClick()
        Host.await { Watchdog.serverId == -1 }
        assertTrue(alarms.isEmpty())
    }

    @Test
    fun pollLoopReconnectsATunnelWhoseHandshakeWentStale() {
        val tunnel = Tunnels.up()
        Tunnels.stale(tunnel)
        // The poll loop for server 1 must notice the 200 s age and reconnect.
        Watchdog.start(1)
        Tunnels.awaitFresh(tunnel)
    }

    @Test
    fun foregroundKeepsTheCooldownTheAlarmDoesNotAndNeitherRunsBesideAnotherReconnect() {
        val tunnel = Tunnels.up()
        Tunnels.stale(tunnel)
        // Per the test name, after endReconnect the cooldown holds onForeground back, so the age
        // stays above 180 s.
        Watchdog.endReconnect()
        runBlocking { Watchdog.onForeground() }
        assertTrue(Tunnels.age(tunnel) > 180)
        // While another reconnect is marked running, the alarm tick leaves the tunnel alone as
        // well.
        Watchdog.reconnecting.set(true)
        runBlocking { Watchdog.onAlarmTick() }
        assertTrue(Tunnels.age(tunnel) > 180)
        Watchdog.reconnecting.set(false)
        // With the flag cleared the alarm tick reconnects despite the cooldown.
        runBlocking { Watchdog.onAlarmTick() }
        assertTrue(Tunnels.age(tunnel) < 10)
    }

    @Test
    fun fifthFailedAttemptMovesTheTunnelToTheAlternateInterface() {
        val tunnel = Tunnels.up()
        // Server 1's first awg0 port goes silent, so the reconnect on awg0 gets no handshake.
        val port = Host.service().ports(1, "awg0")[0]
        Host.service().setSilent(port, true)
        try {
            Watchdog.serverId = 1
            // Four failures already counted make this attempt the fifth.
            Watchdog.retryCount = 4
            runBlocking { Watchdog.triggerReconnect(tunnel, "test", 0, 0, 0) }
        } finally {
            Host.service().setSilent(port, false)
        }
        // The awg0 tunnel is replaced by pz-1-awg1, which answers, and the count starts again at
        // zero.
        assertEquals(listOf("pz-1-awg1"), tunnels().map { it.name })
        assertTrue(Tunnels.age(tunnels()[0]) < 10)
        assertEquals(0, Watchdog.retryCount)
    }

    @Test
    fun attemptsCountUpToTheFallbackAndPauseWhenNoInterfaceAnswers() {
        val tunnel = Tunnels.up()
        // A non-null prepare result means VPN consent is missing, so this attempt fails and only
        // adds one to the count, with no pause.
        ShadowVpnService.setPrepareResult(Intent())
        Watchdog.serverId = 1
        runBlocking { Watchdog.triggerReconnect(tunnel, "test", 0, 0, 0) }
        assertEquals(1, Watchdog.retryCount)
        assertEquals(0L, Watchdog.pauseUntilMillis)
        // Clearing lastTriggerMillis lets the next trigger run at once; with the count at 4 and
        // both interfaces silent, the fallback fails too.
        Watchdog.lastTriggerMillis = 0L
        Watchdog.retryCount = 4
        ShadowVpnService.setPrepareResult(null)
        val silent = listOf(Host.service().ports(1, "awg0")[0], Host.service().ports(1, "awg1")[0])
        silent.forEach { Host.service().setSilent(it, true) }
        try {
            runBlocking { Watchdog.triggerReconnect(tunnel, "test", 0, 0, 0) }
        } finally {
            silent.forEach { Host.service().setSilent(it, false) }
        }
        // The pause reaches more than 110 s past now.
        assertTrue(Watchdog.pauseUntilMillis > System.currentTimeMillis() + 110_000)
        assertEquals("the primary tunnel is up again for after the pause", 1, runBlocking { Watchdog.findUpPeer() }?.second)
        Host.await { ShadowToast.getTextOfLatestToast() == "Reconnect paused" }
    }
}
