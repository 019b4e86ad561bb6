/*
 * Tests how the app reacts to network changes. A new cellular network delivered to the network
 * callback reconnects a stale tunnel only after a debounce. The handler built by MultiLambda(2,
 * app) starts no new initJob when the network is lost, when startTime is under 30 s old, or while
 * Watchdog is reconnecting.
 */
package app.service

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import app.remotelog.NetworkType
import app.remotelog.Tunnels
import app.remotelog.Watchdog
import host.Host
import java.time.Duration
import org.amnezia.awg.Application
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class NetworkChangeTest {
    private val app = RuntimeEnvironment.getApplication() as Application

    @Before
    fun signIn() = Tunnels.signedIn()

    @Test
    fun movingToAnotherNetworkReconnectsTheRunningTunnelAfterTheDebounce() {
        val tunnel = Tunnels.up()
        // Makes the running tunnel's handshake old, so a reconnect can be seen as a fresh
        // handshake.
        Tunnels.stale(tunnel)
        val cellular = ShadowNetwork.newInstance(ConnectivityManager.TYPE_MOBILE)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        // Registers cellular transport capabilities for the new network so the app can classify it
        // when the callback fires.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setNetworkCapabilities(cellular, caps)
        val before = System.currentTimeMillis()
        app.networkState.networkCallback.onAvailable(cellular)
        // Right after onAvailable the handshake is still old, so nothing reconnects before the
        // debounce.
        assertTrue(Tunnels.age(tunnel) > 180)
        // Advancing the main looper by 5 seconds lets the debounced handler run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        Tunnels.awaitFresh(tunnel)
        // startTime moves past the moment before the change, so the handler started the app's work
        // again.
        Host.await { app.startTime >= before }
    }

    @Test
    fun noHandlerStartsForALostNetworkWithin30sOfTheLastStartOrDuringAWatchdogReconnect() {
        // The handler is called with the old and new network type; initJob staying the same object
        // means no new start.
        val onChange = MultiLambda(2, app)
        val pending = app.initJob
        onChange.invoke(NetworkType.WIFI, NetworkType.NONE)
        assertSame(pending, app.initJob)
        // 29 s since the last start is inside the 30 s window, so a real change is ignored too.
        app.startTime = System.currentTimeMillis() - 29_000
        onChange.invoke(NetworkType.WIFI, NetworkType.CELLULAR)
        assertSame(pending, app.initJob)
        // At 31 s the window has passed, but the reconnecting flag alone still blocks a start; the
        // finally clears it for the next call.
        app.startTime = System.currentTimeMillis() - 31_000
        Watchdog.reconnecting.set(true)
        try {
            onChange.invoke(NetworkType.WIFI, NetworkType.CELLULAR)
            assertSame(pending, app.initJob)
        } finally {
            Watchdog.reconnecting.set(false)
        }
        // With neither blocker left, the change starts a new initJob.
        onChange.invoke(NetworkType.WIFI, NetworkType.CELLULAR)
        assertNotSame(pending, app.initJob)
    }
}
