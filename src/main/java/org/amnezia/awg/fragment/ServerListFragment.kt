/*
 * Shows the server list, runs connection attempts and keeps a status badge in step with them. Rows
 * start from a fallback list, and every redraw goes through updateList, which turns servers and
 * the connected and connecting ids into row states. connectToServer removes earlier tunnels and
 * fetches a config. It then tries each config variant on a primary interface and, when fallback
 * ports exist, on one interface per port, waiting up to ten seconds for a handshake each time. The
 * ids and badge views are read and written on the main thread, because lifecycleScope dispatches
 * to it.
 */
package org.amnezia.awg.fragment

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.io.BufferedReader
import java.io.StringReader
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.cancellation.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.amnezia.awg.Application
import app.remotelog.NonVpnNetworkState
import app.remotelog.RemoteLog
import app.tunnel.PeerStats
import app.vpn.ui.ServerAdapter
import app.vpn.ui.ServerUiState
import org.amnezia.awg.api.ApiClient
import org.amnezia.awg.api.FallbackServers
import org.amnezia.awg.api.ServerInfo
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.config.Config

import ru.podzamkom.android.R

class ServerListFragment : Fragment() {

    internal val TAG = "PZ/ServerList"

    private lateinit var adapter: ServerAdapter
    /**
     * Starts as FallbackServers.LIST so rows exist before any fetch; updateList reads it on each
     * call, so a new value shows only after the next updateList.
     */
    internal var servers: List<ServerInfo> = FallbackServers.LIST
    /**
     * Id of the server whose tunnel got a handshake; connectToServer clears it after its teardown
     * removes that tunnel.
     */
    internal var connectedServerId: Int? = null
    /**
     * Set while connectToServer runs and reset to null on every exit except cancellation, so at
     * most one row shows as connecting.
     */
    private var connectingServerId: Int? = null
    internal var pendingConnectServer: ServerInfo? = null
    /**
     * Nullable so updateStatusBadge can return quietly before the view exists.
     */
    private var statusDot: View? = null
    private var statusText: TextView? = null

    /**
     * Each state maps to its own drawable, string and text colour in updateStatusBadge.
     */
    enum class BadgeState { IDLE, CONNECTING, CONNECTED }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_servers, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val recycler = view.findViewById<RecyclerView>(R.id.servers_list)
        val progress = view.findViewById<ProgressBar>(R.id.progress)
        val emptyText = view.findViewById<TextView>(R.id.empty_text)
        statusDot = view.findViewById(R.id.status_dot)
        statusText = view.findViewById(R.id.status_text)

        // The badge always starts idle here, whatever connectedServerId holds.
        updateStatusBadge(BadgeState.IDLE, null)

        // The adapter must exist before updateList, which submits to it; the two action objects
        // share this fragment and differ only in the integer argument.
        adapter = ServerAdapter(
            ServerListFragmentServerAction(this, 0),
            ServerListFragmentServerAction(this, 1)
        )
        recycler.layoutManager = LinearLayoutManager(requireContext())
        recycler.adapter = adapter
        val subInfo = view.findViewById<android.widget.TextView>(R.id.subscription_info)

        // Show fallback immediately so the list is usable even before the network fetch
        updateList()
        // The fallback list already fills the view, so the spinner and empty text are hidden at
        // once; the spinner is still handed to loadServers.
        progress.visibility = View.GONE
        emptyText.visibility = View.GONE

        // Subscription info and the server fetch run as separate coroutines, so neither waits for
        // the other, and both are cancelled when the fragment's lifecycle ends.
        lifecycleScope.launch { loadSubscriptionInfo(subInfo) }

        RemoteLog.i(
            TAG,
            "loadServers: starting net=${NonVpnNetworkState.network}"
        )
        lifecycleScope.launch { loadServers(progress) }
    }

    /**
     * Marks the server as connecting, then in a coroutine checks VPN permission, tears down pz-
     * tunnels, fetches a config and walks the variant and port attempts until one handshakes. Each
     * failing path resets connectingServerId, redraws, sets the badge idle and shows a toast.
     */
    fun connectToServer(server: ServerInfo, completedServerIds: Set<String>) {
        // Set before the coroutine starts so the row and badge show connecting at once.
        connectingServerId = server.id
        updateList()
        updateStatusBadge(BadgeState.CONNECTING, server)

        lifecycleScope.launch {
            val manager = Application.getTunnelManager()
            val backend = Application.getBackend()

            // A missing port falls back to 51820. It is used only to compare with the
            // config's Endpoint port.
            val serverPort = server.port ?: 51820

            try {
                // Without prepared permission no tunnel can come up; vpnPermissionLauncher sets
                // this flag once the user grants it.
                if (!Application.isVpnPrepared()) {
                    Toast.makeText(requireContext(), "VPN permission required. Please grant permission and try again.", Toast.LENGTH_SHORT).show()
                    connectingServerId = null
                    updateList()
                    updateStatusBadge(BadgeState.IDLE, null)
                    return@launch
                }

                // All "pz-" tunnels are removed first, so interface names are free and only one
                // tunnel is up at a time. Nothing is connected from here on.
                disconnectCurrentTunnel()
                connectedServerId = null

                RemoteLog.i(TAG, "connectToServer: fetching config for serverId=${server.id}")
                // The fetch runs on the IO dispatcher; a null result ends the attempt before any
                // tunnel is made.
                val fetchResult = withContext(Dispatchers.IO) { ApiClient.connect(requireContext(), server.id) }
                if (fetchResult == null) {
                    Toast.makeText(requireContext(), "Failed to fetch config from server", Toast.LENGTH_SHORT).show()
                    connectingServerId = null
                    updateList()
                    updateStatusBadge(BadgeState.IDLE, null)
                    return@launch
                }

                // Variants are tried in order: the main config, then the first alternate's config.
                // Example: with no alternates the list is ("tmp", config) and ("high", null), and
                // the blank check below skips the null entry.
                val configVariants = withContext(Dispatchers.Default) {
                    listOf(
                        "tmp" to fetchResult.config,
                        "high" to fetchResult.alternates?.firstOrNull()?.config,
                    )
                }

                // Holds the latest failure text so the final toast can show it.
                var lastError: String? = null
                var connectedServer: ServerInfo? = null

                attemptLoop@ for ((variantLabel, variant) in configVariants) {
                    if (variant.isNullOrBlank()) continue
                    // Parsed once per variant and passed to backend.setState for every attempt of
                    // that variant, while each tunnel is created from its own attempt text.
                    val parsedConfig = withContext(Dispatchers.Default) {
                        Config.parse(BufferedReader(StringReader(variant)))
                    }

                    // Null when no Endpoint line with a numeric port exists, which makes the
                    // comparison below false.
                    val parsedPort = parseEndpointPort(variant)

                    // Example: server.port null gives serverPort 51820, so a config with Endpoint
                    // = host:51820 sets useWs true. Extra attempts still need non-empty fallback
                    // ports.
                    val useWs = fetchResult.fallbackPorts != null || (parsedPort == serverPort)

                    val attempts = mutableListOf<InterfaceAttempt>()
                    attempts += InterfaceAttempt("pz-primary", variant, fetchResult.fallbackPorts.orEmpty())

                    // Adds one attempt per fallback port, with the Endpoint port rewritten.
                    // Example: server 7 with ports [443, 80] adds pz-7-ws-0 on 443 and pz-7-ws-1
                    // on 80.
                    if (useWs && !fetchResult.fallbackPorts.isNullOrEmpty()) {
                        val wsPorts = fetchResult.fallbackPorts
                        wsPorts.forEachIndexed { idx, port ->
                            val rewritten = rewriteEndpointPort(variant, port)
                            attempts += InterfaceAttempt(
                                "pz-${server.id}-ws-$idx",
                                rewritten,
                                fetchResult.fallbackPorts,
                            )
                        }
                    }

                    for (attempt in attempts) {
                        // Keeps the created or already existing tunnel so each cleanup branch can
                        // bring it down and delete it.
                        val tunnelRef = AtomicReference<PeerStats?>(null)
                        // A null from the catch branch skips to the next attempt through continue.
                        val tunnel = try {
                            val value = manager.create(attempt.interfaceName, Config.parse(BufferedReader(StringReader(attempt.configText))))
                            tunnelRef.set(value)
                            value
                        } catch (e: Exception) {
                            val msg = e.message.orEmpty()
                            // When the name is still taken, the tunnel holding it is looked up so
                            // it can be removed.
                            if (msg.contains("Interface already exists", ignoreCase = true)) {
                                val existing = manager.tunnels.await().find { it.name == attempt.interfaceName }
                                if (existing != null) {
                                    tunnelRef.set(existing)
                                }
                            }
                            lastError = msg
                            // A network-type message ends this variant's attempts after cleanup;
                            // any other create failure is logged and the next attempt runs.
                            if (isNetworkError(msg)) {
                                RemoteLog.w(TAG, lastError!!, e)
                                tunnelRef.get()?.run {
                                    runCatching { setStateAsync(Tunnel.State.DOWN) }
                                    runCatching { manager.delete(this) }
                                }
                                break
                            }
                            RemoteLog.e(TAG, "Create tunnel failed ${attempt.interfaceName}: $lastError", e)
                            null
                        } ?: continue

                        try {
                            // If activation throws, the tunnel is removed and the remaining
                            // attempts of this variant are dropped.
                            backend.setState(Tunnel.State.UP, tunnel, parsedConfig)
                        } catch (e: Exception) {
                            RemoteLog.e(TAG, "Activate tunnel failed for ${attempt.interfaceName}", e)
                            tunnelRef.get()?.run {
                                runCatching { setStateAsync(Tunnel.State.DOWN) }
                                runCatching { manager.delete(this) }
                            }
                            break
                        }

                        // Success leaves both loops through the attemptLoop label and keeps the
                        // tunnel up.
                        val connectedInTime = waitForHandshake(tunnel, 10000L)
                        if (connectedInTime) {
                            // The label is appended only when the fetch returned alternates, and
                            // the fetched port is preferred. Example: server "A" connected on
                            // variant high shows as "A (high)".
                            connectedServer = if (!fetchResult.alternates.isNullOrEmpty() && (variantLabel == "tmp" || variantLabel == "high")) {
                                RemoteLog.i(TAG, "Connected with server variant=$variantLabel interface=${attempt.interfaceName}")
                                val label = "${server.name} ($variantLabel)"
                                server.copy(
                                    id = server.id,
                                    name = label,
                                    port = fetchResult.port ?: server.port,
                                    fallbackPorts = fetchResult.fallbackPorts,
                                )
                            } else {
                                RemoteLog.i(TAG, "Connected with server ${server.id} on interface=${attempt.interfaceName}")
                                server
                            }
                            break@attemptLoop
                        }

                        // Without a handshake the tunnel is torn down and the next attempt runs.
                        lastError = "No handshake after 10s"
                        RemoteLog.w(TAG, "$lastError (interface=${attempt.interfaceName})")
                        tunnelRef.get()?.run {
                            runCatching { setStateAsync(Tunnel.State.DOWN) }
                            runCatching { manager.delete(this) }
                        }
                    }
                }

                val connected = connectedServer
                if (connected != null) {
                    RemoteLog.i(TAG, "connectToServer: activated ${connected.id}")
                    // The copied server keeps the original id, so the right row is marked
                    // connected.
                    connectedServerId = connected.id
                    connectingServerId = null
                    updateList()
                    updateStatusBadge(BadgeState.CONNECTED, connected)

                    Toast.makeText(requireContext(), "Connected", Toast.LENGTH_SHORT).show()
                    return@launch
                }

                // Reached when every variant and attempt failed or was skipped.
                connectingServerId = null
                updateList()
                updateStatusBadge(BadgeState.IDLE, null)
                Toast.makeText(requireContext(), lastError ?: "Failed to connect", Toast.LENGTH_SHORT).show()

            } catch (e: Exception) {
                // A cancelled connect (the fragment is destroyed) has no context left to report to.
                if (e is CancellationException) throw e
                RemoteLog.e(TAG, "connectToServer failed", e)
                connectingServerId = null
                updateList()
                updateStatusBadge(BadgeState.IDLE, null)
                Toast.makeText(requireContext(), "Error: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * One tunnel try: the interface name to create, the config text to parse, and the fallback
     * ports it was built with.
     */
    private data class InterfaceAttempt(
        val interfaceName: String,
        val configText: String,
        val ports: List<Int>,
    )

    /**
     * Registered as a field initializer, so it exists before the fragment is created, as the
     * Activity Result API requires. Only RESULT_OK records the permission; the user then starts
     * the connect again.
     */
    internal val vpnPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            Application.setIsVpnPrepared(true)
            Toast.makeText(requireContext(), "VPN Permission granted. Please try connecting again.", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(requireContext(), "VPN Permission denied.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Brings down and deletes every tunnel whose name starts with pz-, which covers pz-primary and
     * the per-port names. Errors are ignored at each step so one tunnel cannot stop the rest.
     */
    internal suspend fun disconnectCurrentTunnel() {
        val manager = Application.getTunnelManager()
        val tunnels = manager.tunnels.await()
        tunnels.forEach { tunnel ->
            // A saved tunnel that is down would still hold its name, so it goes as well.
            if (tunnel.name.startsWith("pz-")) {
                try { tunnel.setStateAsync(Tunnel.State.DOWN) } catch (_: Exception) {}
                try { manager.delete(tunnel) } catch (_: Exception) {}
            }
        }
    }

    /**
     * Matches lowercase substrings of the message. Example: "Unable to resolve host" matches the
     * first phrase; an empty message matches none.
     */
    private fun isNetworkError(message: String): Boolean {
        val normalized = message.lowercase()
        return normalized.contains("unable to resolve host") ||
            normalized.contains("failed to connect") ||
            normalized.contains("connection refused") ||
            normalized.contains("timeout") ||
            normalized.contains("no address associated") ||
            normalized.contains("network is unreachable") ||
            normalized.contains("enetunreach") ||
            normalized.contains("econnrefused") ||
            normalized.contains("unknownhost")
    }

    private fun parseEndpointPort(configText: String): Int? {
        // Takes the first line that starts with Endpoint. The host may not contain a colon or
        // space, so such a host gives null. Example: "Endpoint = host:51820" yields 51820.
        val match = Regex("^Endpoint\\s*=\\s*[^:\\s]+:(\\d+)", RegexOption.MULTILINE)
            .find(configText) ?: return null
        return match.groupValues[1].toIntOrNull()
    }

    /**
     * Replaces the port on every matching Endpoint line and keeps the host; text without such a
     * line comes back unchanged. Example: host:51820 with port 443 becomes host:443.
     */
    private fun rewriteEndpointPort(configText: String, port: Int): String {
        return Regex("^(Endpoint\\s*=\\s*[^:\\s]+):\\d+", RegexOption.MULTILINE)
            .replace(configText) { "${it.groupValues[1]}:$port" }
    }

    /**
     * Polls every 500 ms until the deadline, so a 10000 ms timeout gives about twenty checks. A
     * failing read counts as -99, and any value not above zero means no handshake yet.
     */
    private suspend fun waitForHandshake(tunnel: PeerStats, timeoutMs: Long): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        val backend = Application.getBackend()
        while (System.currentTimeMillis() < deadline) {
            val lastHandshake = try {
                backend.getLastHandshake(tunnel)
            } catch (_: Exception) {
                -99L
            }
            if (lastHandshake > 0L) return true
            delay(500)
        }
        return false
    }

    /**
     * Builds a fresh row state per server, and a null id matches no row; it needs the adapter set
     * in onViewCreated.
     */
    fun updateList() {
        adapter.submitList(
            servers.map { server ->
                ServerUiState(
                    server,
                    connectedServerId?.let { it == server.id } ?: false,
                    connectingServerId?.let { it == server.id } ?: false,
                )
            }
        )
    }

    /**
     * Connecting takes priority over connected; a server missing from the list still sets the
     * state, with a blank name in the badge text.
     */
    internal fun currentBadgeStateAfterListUpdate() {
        when {
            connectingServerId != null -> {
                val server = servers.firstOrNull { it.id == connectingServerId }
                updateStatusBadge(BadgeState.CONNECTING, server)
            }
            connectedServerId != null -> {
                val server = servers.firstOrNull { it.id == connectedServerId }
                updateStatusBadge(BadgeState.CONNECTED, server)
            }
            else -> updateStatusBadge(BadgeState.IDLE, null)
        }
    }

    fun updateStatusBadge(state: BadgeState, server: ServerInfo?) {
        // Returns early while the views are not set, so such calls have no effect.
        val dot = statusDot ?: return
        val txt = statusText ?: return
        when (state) {
            BadgeState.IDLE -> {
                dot.setBackgroundResource(R.drawable.circle_status_idle)
                txt.text = getString(R.string.status_idle)
                txt.setTextColor(0xFF8899AA.toInt())
            }
            BadgeState.CONNECTING -> {
                dot.setBackgroundResource(R.drawable.circle_status_connecting)
                // With a null server an empty name fills the format argument.
                txt.text = getString(R.string.status_connecting, server?.name ?: "")
                txt.setTextColor(0xFFD4A843.toInt())
            }
            BadgeState.CONNECTED -> {
                dot.setBackgroundResource(R.drawable.circle_status_connected)
                txt.text = getString(R.string.status_connected, server?.name ?: "")
                txt.setTextColor(0xFF4CAF50.toInt())
            }
        }
    }

}
