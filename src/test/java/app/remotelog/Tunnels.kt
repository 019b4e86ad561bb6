package app.remotelog

import android.os.Looper
import app.tunnel.PeerStats
import host.Host
import kotlinx.coroutines.runBlocking
import org.amnezia.awg.Application
import org.amnezia.awg.api.ApiClient
import org.amnezia.awg.api.TokenManager
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.config.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import java.time.Duration

/**
 * A signed-in app on Wi-Fi (its network-change handler for that report cancelled) with VPN consent and a resting Watchdog;
 * a pz- tunnel as the servers tab brings it up.
 */
internal object Tunnels {
    private val app get() = Application.get()

    fun signedIn() {
        Host.reportNonVpnNetwork()
        app.initJob?.cancel()
        ShadowVpnService.setPrepareResult(null)
        TokenManager.getInstance(app).saveToken(Host.service().tokenFor("active"))
        Watchdog.stop()
        Watchdog.lastTriggerMillis = 0L
        Watchdog.retryCount = 0
        Watchdog.reconnecting.set(false)
    }

    /** pz-{id}-awg0 up with the config api/user/connect/{id} gives, once its peer has answered. */
    fun up(serverId: Int = 1): PeerStats = runBlocking {
        val config = Config.parse(ApiClient.connect(app, serverId).config.reader().buffered())
        Application.getTunnelManager().create("pz-$serverId-awg0", config).also { it.setStateAsync(Tunnel.State.UP) }
    }.also { Host.await { age(it) < 10 } }

    /** Seconds since the tunnel's last handshake. */
    fun age(tunnel: PeerStats) = System.currentTimeMillis() / 1000 - app.backend.getLastHandshake(tunnel)

    /** Waits for the reconnect to end with a fresh handshake, running the main looper's clock for the delays there. */
    fun awaitFresh(tunnel: PeerStats) = Host.await {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        !Watchdog.reconnecting.get() && age(tunnel) < 10
    }

    /** As if the peer had last answered 200 s ago (the tunnel stand-in keeps the handshake time per tunnel name). */
    fun stale(tunnel: PeerStats) {
        val devices = app.backend.javaClass.getDeclaredField("devices").apply { isAccessible = true }.get(app.backend)
        val device = (devices as Map<*, *>)[tunnel.name]!!
        device.javaClass.getDeclaredField("lastHandshakeMs").apply { isAccessible = true }
            .setLong(device, System.currentTimeMillis() - 200_000)
    }
}
