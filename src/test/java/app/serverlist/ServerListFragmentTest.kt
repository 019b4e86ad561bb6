/*
 * Robolectric tests of the servers tab, driven through ServersTab against the service from
 * Host.service(). They cover loading the server list, the subscription and update lines,
 * connecting with VPN consent and a busy guard, disconnecting, cleanup after a failed switch or a
 * destroyed activity, and picking up a running tunnel on return. Two private helpers of
 * ServerListFragment are also checked by reflection. Several tests shorten the service's token
 * lifetime and set it back to 3600 in a finally block, so later token requests in the same test
 * get normal tokens again.
 */
package app.serverlist

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.remotelog.RootChecker
import app.remotelog.Watchdog
import host.Host
import java.net.ConnectException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.amnezia.awg.Application
import org.amnezia.awg.api.ApiClient
import org.amnezia.awg.api.FallbackServers
import org.amnezia.awg.api.ProfileRepository
import org.amnezia.awg.api.TokenManager
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.config.Config
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import ru.podzamkom.android.R

@RunWith(RobolectricTestRunner::class)
class ServerListFragmentTest {
    /**
     * One service handle is shared by every test here; it issues tokens, reports ports and records
     * which server each device is connected to.
     */
    private val service = Host.service()

    @Before fun network() { Host.reportNonVpnNetwork() }

    /**
     * Watchdog is shared state that outlives a test; resetting serverId to -1 keeps a connection
     * made here from showing up in the next test, several of which assert -1 for "nothing
     * connected".
     */
    @After fun stopWatchdog() {
        Watchdog.stop()
        Watchdog.serverId = -1
    }

    @Test fun serviceListReplacesBuiltInList() {
        val tab = ServersTab("active")
        tab.awaitList()
        // The first row's port equals the first port the service lists for server 1 and "awg0",
        // which shows the list came from the service and not from FallbackServers.
        assertEquals(service.ports(1, "awg0")[0], tab.fragment.servers[0].port)
        val row = tab.row(0)
        // Joins the flag, name and country views of the first row with single spaces, so the
        // expected text is the escaped flag, then the name, then the country.
        assertEquals("\uD83C\uDDEB\uD83C\uDDF7 France France", listOf(R.id.country_flag, R.id.server_name, R.id.server_country)
            .joinToString(" ") { row.findViewById<TextView>(it).text })
        assertEquals(tab.string(R.string.server_connect), tab.button(0).text.toString())
    }

    @Test fun builtInListStaysWhenEveryTryFails() {
        // With a TTL of -60 the token ServersTab saves is already expired when issued, so the list
        // request can't succeed; the finally restores 3600 as soon as the tab is built.
        service.setTokenTtlSeconds(-60)
        val tab = try { ServersTab("active") } finally { service.setTokenTtlSeconds(3600) }
        // Loading runs asynchronously, so progress is still shown right after setup.
        assertEquals(View.VISIBLE, tab.view(R.id.progress).visibility)
        // Each poll idles the main looper by 100 ms so delayed posts from the retries can run; the
        // loop ends once progress is hidden.
        Host.await { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); tab.view(R.id.progress).visibility == View.GONE }
        assertEquals(FallbackServers.LIST, tab.fragment.servers)
        assertEquals("France", tab.row(0).findViewById<TextView>(R.id.server_name).text)
    }

    @Test fun subscriptionLineReadsCachedProfile() {
        val tab = ServersTab("free")
        val line = tab.view(R.id.subscription_info) as TextView
        // The first load for the "free" user must finish before reload is used, so both start from
        // the same cached profile.
        Host.await { line.text == tab.string(R.string.profile_subscription_free) }
        // Saves a token for the given user, then reruns updateSubscriptionInfo in the fragment's
        // view lifecycle scope, so it needs the tab's view to still exist.
        fun reload(user: String) {
            TokenManager.getInstance(tab.app).saveToken(service.tokenFor(user))
            tab.fragment.viewLifecycleOwner.lifecycleScope.launch { tab.fragment.updateSubscriptionInfo(line) }
        }
        reload("expired")
        // The line still shows the free text after the token changes, because ProfileRepository
        // keeps serving the cached profile until it is invalidated.
        assertEquals(tab.string(R.string.profile_subscription_free), line.text)
        ProfileRepository.invalidate()
        reload("expired")
        Host.await { line.text == tab.string(R.string.servers_subscription_expired) }
        ProfileRepository.invalidate()
        reload("active")
        // The service gives the "active" user a subscription ending 31.12.2099, shown in this date
        // format.
        Host.await { line.text == tab.string(R.string.servers_subscription_until, "31.12.2099") }
    }

    @Test fun versionLineOffersUpdateDialog() {
        val tab = ServersTab("active")
        val update = tab.view(R.id.update_install_button) as TextView
        Host.await { update.visibility == View.VISIBLE }
        // The service offers 1.3.25 while the app reports 1.3.24, so the update button is shown.
        assertEquals(tab.string(R.string.servers_update_available, "1.3.25"), update.text.toString())
        update.performClick()
        assertEquals(tab.string(R.string.update_available_message, "1.3.25"),
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        // Running VersionUpdateRunnable directly with false and null must hide the update button
        // and leave the plain version line.
        VersionUpdateRunnable(tab.fragment, false, null).run()
        assertEquals(View.GONE, update.visibility)
        assertEquals(tab.string(R.string.servers_version, "1.3.24"), tab.text(R.id.version_text))
    }

    @Test fun connectAsksConsentThenConnectsUnderBusyGuard() {
        val tab = ServersTab("active")
        tab.awaitList()
        // No consent is set yet, so this click starts the VPN consent activity for a result and
        // doesn't connect.
        tab.button(0).performClick()
        val consent = shadowOf(tab.activity.get()).nextStartedActivityForResult
        // Prepare must return null before the result arrives, so the check that follows sees
        // consent as granted.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(tab.activity.get()).receiveResult(consent.intent, Activity.RESULT_OK, null)
        assertEquals(tab.string(R.string.status_connecting, "France"), tab.status())
        // A second connect while the first is still running is refused with the server_busy toast.
        tab.button(1).performClick()
        assertTrue(ShadowToast.showedToast(tab.string(R.string.server_busy)))
        Host.await { tab.status() == tab.string(R.string.status_connected, "France") }
        Host.await { tab.button(0).text == tab.string(R.string.server_disconnect) }
        // The service maps this device's id to server 1, the France row, and the app names its
        // tunnel pz-<server id>-awg0.
        assertEquals(1, service.connections()[RootChecker.deviceId()])
        assertEquals(Tunnel.State.UP, tab.tunnels()["pz-1-awg0"]!!.state)
        assertEquals(1, Watchdog.serverId)
        // After the connection comes up, the tab asks once about battery optimisation.
        Host.await { ShadowDialog.getLatestDialog() != null }
        assertEquals(tab.string(R.string.battery_opt_message),
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
    }

    @Test fun disconnectTakesTunnelsDownAndTellsService() {
        // Consent is granted up front, so connect goes straight on without the consent activity.
        ShadowVpnService.setPrepareResult(null)
        val tab = ServersTab("active")
        tab.awaitList()
        tab.button(0).performClick()
        Host.await { tab.button(0).text == tab.string(R.string.server_disconnect) && ShadowDialog.getLatestDialog() != null }
        // Counts dialogs after the first battery prompt so the reconnect below can be checked for
        // a second one.
        val prompts = ShadowDialog.getShownDialogs().size
        tab.button(0).performClick()
        Host.await { tab.status() == tab.string(R.string.status_idle) }
        assertNull(service.connections()[RootChecker.deviceId()])
        assertTrue(tab.tunnels().none { it.name.startsWith("pz-") })
        assertEquals(-1, Watchdog.serverId)
        tab.button(0).performClick()
        Host.await { tab.status() == tab.string(R.string.status_connected, "France") }
        // Reconnecting within the same test must not show the battery prompt again.
        assertEquals("battery prompt at most once in three days", prompts, ShadowDialog.getShownDialogs().size)
    }

    @Test fun failedSwitchToAnotherServerLeavesNothingConnected() {
        ShadowVpnService.setPrepareResult(null)
        val tab = ServersTab("active")
        tab.awaitList()
        tab.button(0).performClick()
        Host.await { tab.button(0).text == tab.string(R.string.server_disconnect) }
        service.setTokenTtlSeconds(-60)
        // Saves an already-expired token while server 1 is connected, so the next config request
        // fails.
        try { TokenManager.getInstance(tab.app).saveToken(service.tokenFor("active")) } finally { service.setTokenTtlSeconds(3600) }
        tab.button(1).performClick()
        // After the failed switch to the second server, neither server is left connected: status
        // idle, row 0 back to Connect, and Watchdog.serverId reset to -1.
        Host.await { ShadowToast.showedToast(tab.string(R.string.server_session_expired)) }
        assertEquals(tab.string(R.string.status_idle), tab.status())
        assertEquals(tab.string(R.string.server_connect), tab.button(0).text.toString())
        assertEquals(-1, Watchdog.serverId)
    }

    @Test fun leavingTheAppWhileTheConfigIsFetchedEndsTheConnectQuietly() {
        ShadowVpnService.setPrepareResult(null)
        val tab = ServersTab("active")
        tab.awaitList()
        tab.button(0).performClick()
        // Destroys the activity while the connect started by the click is still fetching its
        // config.
        tab.activity.pause().stop().destroy()
        // The connect must still end and release the fragment's busy lock without its view, and
        // nothing may be logged under PZ/Crash.
        Host.await { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); !tab.fragment.stateHolder.isLocked }
        assertEquals(listOf<Any>(), ShadowLog.getLogsForTag("PZ/Crash"))
    }

    @Test fun returnTakesConnectedServerFromRunningTunnel() {
        ShadowVpnService.setPrepareResult(null)
        val app = RuntimeEnvironment.getApplication()
        TokenManager.getInstance(app).saveToken(service.tokenFor("active"))
        val manager = Application.getTunnelManager()
        Host.await { manager.tunnels.isCompleted }
        // Fetches and parses the config for server 2; it is reused for every tunnel created below.
        val config = Config.parse(runBlocking { ApiClient.connect(app, 2) }.config.reader().buffered())
        // Creates tunnels for servers 1 and 3 without bringing them up, then marks server 1 as
        // Watchdog's server.
        runBlocking { for (id in listOf(1, 3)) manager.create("pz-$id-awg0", config) }
        synchronized(Watchdog.lock) { Watchdog.serverId = 1 }
        val tab = ServersTab("active")
        // On start the tab removes pz-3 and keeps only pz-1, the tunnel of the server Watchdog
        // names.
        Host.await { tab.tunnels().map { it.name } == listOf("pz-1-awg0") }
        // Brings up a pz-2 tunnel outside the tab; after pause and resume the tab shows the USA
        // server from this running tunnel, not Watchdog's server 1.
        runBlocking { manager.create("pz-2-awg0", config).setStateAsync(Tunnel.State.UP) }
        tab.activity.pause().resume()
        Host.await { tab.status() == tab.string(R.string.status_connected, "USA") }
        // Connecting to France from row 0 must end with only pz-1 left, so the pz-2 tunnel is
        // removed.
        tab.button(0).performClick()
        Host.await { tab.status() == tab.string(R.string.status_connected, "France") }
        assertEquals(listOf("pz-1-awg0"), tab.tunnels().map { it.name })
    }

    @Test fun connectErrorsMapToMessages() {
        val tab = ServersTab("active")
        // connectErrorMessage is private, so it is called by reflection on the fragment of a live
        // tab.
        val method = ServerListFragment::class.java.getDeclaredMethod("connectErrorMessage", Exception::class.java)
        method.isAccessible = true
        val subscription = tab.string(R.string.servers_subscription_connect_error)
        // 401 maps to session expired. 402 and two of the 403 texts map to the subscription
        // message. The other 403 text and the 404 text are shown with the server's own text. A
        // ConnectException maps to the no-network text, and a message starting HANDSHAKE_FAILED
        // maps to the handshake text.
        mapOf(
            ApiClient.ApiException(401, "Сессия истекла") to tab.string(R.string.server_session_expired),
            ApiClient.ApiException(402, "Подписка истекла") to subscription,
            ApiClient.ApiException(403, "Подписка не оплачена") to subscription,
            ApiClient.ApiException(403, "Срок подписки истёк") to subscription,
            ApiClient.ApiException(403, "Доступ запрещён") to tab.string(R.string.server_error, "Доступ запрещён"),
            ApiClient.ApiException(404, "Сервер не найден") to tab.string(R.string.server_error, "Сервер не найден"),
            ConnectException("Failed to connect to /127.0.0.1:9") to tab.string(R.string.server_connect_no_network),
            Exception("HANDSHAKE_FAILED: awg1") to tab.string(R.string.server_handshake_failed),
        ).forEach { (error, text) -> assertEquals(text, method.invoke(tab.fragment, error)) }
    }

    @Test fun endpointPortIsRewrittenForHostIpv4AndIpv6() {
        // replaceEndpointPort is called on a fresh, unattached ServerListFragment, so it needs no
        // view or context.
        val method = ServerListFragment::class.java.getDeclaredMethod("replaceEndpointPort", Int::class.java, String::class.java)
        method.isAccessible = true
        // A hostname, an IPv4 address and a bracketed IPv6 address all keep their host; only the
        // port after it changes, and the other lines stay as they are.
        for (host in listOf("vpn.example.org", "203.0.113.7", "[2001:db8::1]")) {
            assertEquals("[Peer]\nEndpoint = $host:8443\nPersistentKeepalive = 25\n",
                method.invoke(ServerListFragment(), 8443, "[Peer]\nEndpoint = $host:51820\nPersistentKeepalive = 25\n"))
        }
    }
}
