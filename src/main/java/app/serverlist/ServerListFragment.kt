/*
 * Lists VPN servers and lets the user connect to or disconnect from them, showing the connection
 * state, the app version or an available update, and the subscription status. Taps in the adapter
 * either ask for VPN consent through the result launcher or start a connect. connectToServer
 * builds per-interface port plans from the API response and tries each port until a handshake is
 * seen. On failure it moves on to another online server. The server list and the connected,
 * connecting and pending ids are shared state that updateServerAdapter and refreshStatus redraw
 * from. The stateHolder mutex keeps connect and disconnect calls from overlapping.
 */
package app.serverlist

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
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
import app.remotelog.ConnectionPrefs
import app.remotelog.NetworkKey
import app.remotelog.NonVpnNetworkState
import app.remotelog.RemoteLog
import app.remotelog.UpdateChecker
import app.remotelog.Watchdog
import app.vpn.ui.ServerAdapter
import app.vpn.ui.ServerUiState
import app.tunnel.PeerStats
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.net.NetworkInterface
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.amnezia.awg.Application
import org.amnezia.awg.api.ApiClient
import org.amnezia.awg.api.FailureSnapshot
import org.amnezia.awg.api.FallbackServers
import org.amnezia.awg.api.ProfileRepository
import org.amnezia.awg.api.ServerInfo
import org.amnezia.awg.api.VersionInfo
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.config.Config
import ru.podzamkom.android.R

class ServerListFragment : Fragment() {

    /**
     * Tag passed to every RemoteLog call in this class.
     */
    val logTag = "PZ/ServerList"
    private lateinit var adapter: ServerAdapter
    /**
     * Starts as the fallback list so the adapter has rows before the API answers. It is replaced
     * only when getServers succeeds; on error the previous value stays.
     */
    var servers: List<ServerInfo> = FallbackServers.LIST
    /**
     * Set only after a handshake succeeds or when resolveActivePzServerId finds a live tunnel. It
     * is cleared whenever the pz tunnels are brought down.
     */
    var connectedServerId: Int? = null
    /**
     * While non-null, refreshStatus shows CONNECTING, even if a server is also marked connected.
     */
    var connectingServerId: Int? = null
    /**
     * Holds the server id while the system VPN consent screen is open. It survives recreation
     * through the "pending_connect_server" bundle key.
     */
    @JvmField var pendingConnectId: Int? = null
    /**
     * connectToServer and disconnectServer never lock this themselves, so callers wrap them in
     * withLock. A kotlinx Mutex is not reentrant, so taking it again inside those calls would
     * suspend forever.
     */
    val stateHolder = Mutex()

    /**
     * Null until onViewCreated binds them. updateStatusView and showUpdateInfo return quietly
     * while any of them is null.
     */
    private var statusDot: View? = null
    private var statusText: TextView? = null
    private var versionText: TextView? = null
    private var updateButton: MaterialButton? = null

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the fragment is created.
     */
    val vpnPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val serverId = pendingConnectId ?: return@registerForActivityResult
            pendingConnectId = null
            // If consent is denied, the request is dropped with no status change.
            if (result.resultCode != Activity.RESULT_OK) return@registerForActivityResult
            // The server may have left the list while the consent screen was open; in that case
            // nothing happens.
            val server = servers.firstOrNull { it.id == serverId } ?: return@registerForActivityResult
            // An empty exclusion set means any other online server may serve as a fallback.
            lifecycleScope.launch { stateHolder.withLock { connectToServer(server, emptySet()) } }
        }

    // Endpoint with a bracketed IPv6 address, e.g. "Endpoint = [::1]:443"
    private val endpointIpv6PortRegex =
        Regex("^Endpoint\\s*=\\s*\\[[^\\]]+\\]:(\\d+)", RegexOption.MULTILINE)

    // Endpoint with a host name or IPv4 address, e.g. "Endpoint = host:443"
    private val endpointHostPortRegex =
        Regex("^Endpoint\\s*=\\s*[^:\\s\\[]+:(\\d+)", RegexOption.MULTILINE)
    /**
     * Captures everything before ":port", brackets included, so replaceEndpointPort can keep the
     * address and swap only the port. For example, "Endpoint = [::1]:443" captures "Endpoint =
     * [::1]".
     */
    private val endpointIpv6Regex =
        Regex("^(Endpoint\\s*=\\s*\\[[^\\]]+\\]):\\d+", RegexOption.MULTILINE)
    /**
     * The character class excludes '[' and ':', so bracketed IPv6 lines never match here, and the
     * IPv6 rewrite is not touched again. For example, "Endpoint = host:443" captures "Endpoint =
     * host".
     */
    private val endpointHostRegex =
        Regex("^(Endpoint\\s*=\\s*[^:\\s\\[]+):\\d+", RegexOption.MULTILINE)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_servers, container, false)

    override fun onResume() {
        super.onResume()
        // Runs in the view's scope, so it is cancelled when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch { ResumeSyncCoroutine(this@ServerListFragment)() }
        // Uses the fragment's scope, which lives longer than the view. showUpdateInfo copes with
        // missing view references by returning early.
        lifecycleScope.launch { updateCheckCoroutine() }
        // Returning to the app runs the watchdog's stale-handshake check and the battery prompt.
        viewLifecycleOwner.lifecycleScope.launch { foregroundTasks(this@ServerListFragment) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The id is written only when a consent request is pending. When the key is absent,
        // onViewCreated reads the -1 default.
        pendingConnectId?.let { outState.putInt("pending_connect_server", it) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val recyclerView = view.findViewById<RecyclerView>(R.id.servers_list)
        val progress = view.findViewById<ProgressBar>(R.id.progress)
        val emptyText = view.findViewById<TextView>(R.id.empty_text)

        // The in-memory value wins; the bundle is consulted only if nothing is pending already.
        if (savedInstanceState != null && pendingConnectId == null) {
            // takeIf turns the -1 default, and any non-positive id, into null.
            pendingConnectId = savedInstanceState.getInt("pending_connect_server", -1).takeIf { it > 0 }
        }

        statusDot = view.findViewById(R.id.status_dot)
        statusText = view.findViewById(R.id.status_text)
        versionText = view.findViewById(R.id.version_text)
        updateButton = view.findViewById(R.id.update_install_button)

        // Shows idle and the version label before any network result arrives.
        updateStatusView(ConnectionState.IDLE, null)
        showUpdateInfo(null)
        viewLifecycleOwner.lifecycleScope.launch { updateCheckCoroutine() }

        // The first lambda handles connect taps and the second handles disconnect taps.
        adapter = ServerAdapter(
            { server ->
                val prepareIntent = VpnService.prepare(requireContext())
                if (prepareIntent != null) {
                    pendingConnectId = server.id
                    vpnPermissionLauncher.launch(prepareIntent)
                } else {
                    viewLifecycleOwner.lifecycleScope.launch {
                        // Under the busy guard: a tap while another connect runs shows server_busy.
                        serverConnectCoroutine(server)
                    }
                }
            },
            { server ->
                viewLifecycleOwner.lifecycleScope.launch { stateHolder.withLock { disconnectServer(server) } }
            }
        )
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = adapter

        val subscriptionInfo = view.findViewById<TextView>(R.id.subscription_info)
        // Shows the current list, usually the fallback one, right away, with the spinner and the
        // empty text hidden.
        updateServerAdapter()
        progress.visibility = View.GONE
        emptyText.visibility = View.GONE

        // Launched in the view scope, so it stops with the view.
        viewLifecycleOwner.lifecycleScope.launch { updateSubscriptionInfo(subscriptionInfo) }
        RemoteLog.info(logTag, "loadServers: starting net=" + NonVpnNetworkState.network)
        viewLifecycleOwner.lifecycleScope.launch { loadServers(progress) }
    }

    fun updateServerAdapter() {
        // Each row gets two flags. Both are false for servers that are neither connected nor
        // connecting.
        adapter.submitList(servers.map { srv ->
            ServerUiState(srv, srv.id == connectedServerId, srv.id == connectingServerId)
        })
    }

    /**
     * Precedence is connecting, then connected, then idle. If the id is not in servers, the server
     * is null and the name shows as "".
     */
    fun refreshStatus() {
        val connecting = connectingServerId
        val connected = connectedServerId
        if (connecting != null) {
            updateStatusView(ConnectionState.CONNECTING, servers.firstOrNull { it.id == connecting })
            return
        }
        if (connected != null) {
            updateStatusView(ConnectionState.CONNECTED, servers.firstOrNull { it.id == connected })
            return
        }
        updateStatusView(ConnectionState.IDLE, null)
    }

    /**
     * Recomputes only the connected id from the tunnel layer; connectingServerId is left as it is.
     */
    private suspend fun syncConnectionState() {
        connectedServerId = resolveActivePzServerId()
        updateServerAdapter()
        refreshStatus()
    }

    fun updateStatusView(state: ConnectionState, server: ServerInfo?) {
        // Does nothing until the views are bound.
        val statusDot = statusDot ?: return
        val statusText = statusText ?: return
        when (state) {
            ConnectionState.IDLE -> {
                statusDot.setBackgroundResource(R.drawable.circle_status_idle)
                statusText.text = getString(R.string.status_idle)
                statusText.setTextColor(0xFF8899AA.toInt())
            }
            ConnectionState.CONNECTING -> {
                statusDot.setBackgroundResource(R.drawable.circle_status_connecting)
                statusText.text = getString(R.string.status_connecting, server?.name ?: "")
                statusText.setTextColor(0xFFD4A843.toInt())
            }
            ConnectionState.CONNECTED -> {
                statusDot.setBackgroundResource(R.drawable.circle_status_connected)
                statusText.text = getString(R.string.status_connected, server?.name ?: "")
                statusText.setTextColor(0xFF4CAF50.toInt())
            }
        }
    }

    fun showUpdateInfo(info: VersionInfo?) {
        val versionText = versionText ?: return
        val updateButton = updateButton ?: return
        // The update button appears only when the version is non-blank. Otherwise the label shows
        // the built-in version and the old click listener is removed.
        if (info != null) {
            val version = info.version
            if (!version.isNullOrBlank()) {
                versionText.visibility = View.GONE
                updateButton.visibility = View.VISIBLE
                updateButton.text = getString(R.string.servers_update_available, info.version)
                updateButton.setOnClickListener {
                    UpdateChecker.showUpdateDialog(requireContext(), info)
                }
                return
            }
        }
        updateButton.visibility = View.GONE
        updateButton.setOnClickListener(null)
        versionText.visibility = View.VISIBLE
        versionText.text = getString(R.string.servers_version, "1.3.24")
    }

    private suspend fun checkForUpdate() {
        // Any failure is treated as "no update" and shows the version label.
        val info = try {
            ApiClient.getLatestVersion(requireContext())
        } catch (e: Exception) {
            null
        }
        showUpdateInfo(info)
    }

    /**
     * Whether or not the API succeeds, the spinner is hidden and the connection state is
     * re-synced. On error the previous list stays.
     */
    private suspend fun loadServersOnce(progress: ProgressBar) {
        progress.visibility = View.VISIBLE
        try {
            servers = ApiClient.getServers(requireContext())
        } catch (e: Exception) {
            RemoteLog.warn(logTag, "loadServers: API error, using fallback list", e)
        }
        progress.visibility = View.GONE
        updateServerAdapter()
        syncConnectionState()
    }

    private suspend fun updateSubscriptionDescription(subscriptionInfo: TextView) {
        // Any failure hides the subscription line instead of showing an error.
        try {
            val subscription = ProfileRepository.get(requireContext())
            subscriptionInfo.text = subscription.status
            subscriptionInfo.visibility = View.VISIBLE
        } catch (e: Exception) {
            subscriptionInfo.visibility = View.GONE
        }
    }

    /** Finds the server whose "pz-<id>-<iface>" tunnel is up, falling back to the kernel interface list. */
    suspend fun resolveActivePzServerId(): Int? {
        // After 2 s this yields null, and the kernel interface check runs instead.
        val tunnels = withTimeoutOrNull(2000L) { Application.getTunnelManager().getTunnels() }
        if (tunnels != null) {
            // Takes the first UP tunnel with the prefix. For a name like "pz-12-awg0", removing
            // the prefix gives "12-awg0", and substringBefore('-') gives "12". The id counts only
            // if it is in the current servers list.
            val active = tunnels.toList().firstOrNull { it.name.startsWith("pz-") && it.state == Tunnel.State.UP }
            if (active != null) {
                val id = active.name.removePrefix("pz-").substringBefore('-').toIntOrNull()
                if (id != null && servers.any { it.id == id }) {
                    return id
                }
            }
        }
        // Interfaces are listed on the IO dispatcher. Any exception gives null, and the method
        // then reports no active server.
        val kernelNames: Set<String>? = try {
            withContext(Dispatchers.IO) {
                NetworkInterface.getNetworkInterfaces()?.toList().orEmpty().map { it.name }.toSet()
            }
        } catch (e: Exception) {
            null
        }
        if (kernelNames != null) {
            // Only the interface's existence is checked, not its state. This path is logged as a
            // stale cache.
            val name = kernelNames.firstOrNull { it.startsWith("pz-") } ?: return null
            val id = name.removePrefix("pz-").substringBefore('-').toIntOrNull()
            if (id != null && servers.any { it.id == id }) {
                RemoteLog.warn(logTag, "resolveActivePzServerId: cache stale, kernel reports $name \u2192 server=$id", null)
                return id
            }
            return null
        }
        return null
    }

    /**
     * Callers must hold stateHolder. Recursive fallback calls stay inside the same lock, because
     * connectToServer never locks it.
     */
    suspend fun connectToServer(server: ServerInfo, excludedServerIds: Set<Int>) {
        connectingServerId = server.id
        updateServerAdapter()
        updateStatusView(ConnectionState.CONNECTING, server)

        try {
            // All pz tunnels are torn down before the API call, so any failure from here on leaves
            // nothing connected.
            bringDownPzInterfaces()
            // The old tunnel is gone: nothing is connected, and its watchdog stops.
            connectedServerId = null
            Watchdog.stop()
            val response = ApiClient.connect(requireContext(), server.id)
            // The network key scopes the remembered working port per network.
            val networkKey = Application.getNetworkTracker().currentKey()
            val plans = buildList {
                // The interface name defaults to "awg0", and the port to 443 if no Endpoint port
                // parses. With config port 443 and fallbackPorts [443, 8443], the port list is
                // [443, 8443].
                val primaryName = response.interfaceName ?: "awg0"
                val primaryConfig = response.config
                val primaryPort = parseEndpointPort(response.config) ?: 443
                val primaryPorts = (listOf(primaryPort) + (response.fallbackPorts ?: emptyList())).distinct()
                add(
                    InterfaceAttempt(
                        primaryName, primaryConfig,
                        preferLastWorkingPort(primaryPorts, server.id, primaryName, networkKey)
                    )
                )
                // Each alternate adds its own plan after the primary, so interfaces are tried in
                // response order.
                for (alternate in response.alternates ?: emptyList()) {
                    val name = alternate.interfaceName
                    val config = alternate.config
                    val port = parseEndpointPort(alternate.config) ?: 443
                    val ports = (listOf(port) + (alternate.fallbackPorts ?: emptyList())).distinct()
                    add(
                        InterfaceAttempt(
                            name, config,
                            preferLastWorkingPort(ports, server.id, alternate.interfaceName, networkKey)
                        )
                    )
                }
            }

            // The snapshots are reset once per connect; each failed attempt is then captured with
            // its attempt number.
            FailureSnapshot.reset(requireContext())
            val tunnelManager = Application.getTunnelManager()
            var lastFailure = ""
            var connected = false
            // attempt counts across all interfaces and ports and starts at 1. It drives the
            // timeout choice.
            var attempt = 0
            var connectedInterface: String? = null
            var connectedPort: Int? = null

            // The label lets a successful handshake leave both loops at once.
            outer@ for ((interfaceIndex, plan) in plans.withIndex()) {
                val tunnelName = "pz-${server.id}-${plan.interfaceName}"
                // A tunnel left over under this name from an earlier run is stopped and deleted;
                // errors are ignored.
                val staleTunnel = tunnelManager.getTunnels().get(tunnelName)
                if (staleTunnel != null) {
                    try {
                        staleTunnel.setStateAsync(Tunnel.State.DOWN)
                    } catch (e: Exception) {
                    }
                    try {
                        tunnelManager.delete(staleTunnel)
                    } catch (e: Exception) {
                    }
                }
                if (interfaceIndex > 0) {
                    updateStatusView(ConnectionState.CONNECTING, server)
                    RemoteLog.info(logTag, "switching to interface ${plan.interfaceName}")
                }

                for ((portIndex, port) in plan.ports.withIndex()) {
                    attempt++
                    val portConfig = replaceEndpointPort(port, plan.configText)
                    // A parse error here is not caught per port. It fails the whole connect, with
                    // no fallback server.
                    val config = withContext(Dispatchers.IO) { Config.parse(portConfig.reader().buffered()) }
                    // A retry on a later port refreshes the status and shows a toast only while
                    // the fragment is attached.
                    if (portIndex > 0) {
                        updateStatusView(ConnectionState.CONNECTING, server)
                        if (isAdded) {
                            Toast.makeText(context, getString(R.string.server_retry_port, port), Toast.LENGTH_SHORT)
                                .show()
                        }
                    }

                    // Removes anything still registered under this name, so each port attempt
                    // starts from a fresh tunnel.
                    val previousTunnel = tunnelManager.getTunnels().get(tunnelName)
                    if (previousTunnel != null) {
                        try {
                            previousTunnel.setStateAsync(Tunnel.State.DOWN)
                        } catch (e: Exception) {
                        }
                        try {
                            tunnelManager.delete(previousTunnel)
                        } catch (e: Exception) {
                        }
                    }

                    // Exceptions from create or from raising the tunnel abort the whole connect
                    // through the outer catch.
                    val tunnel = tunnelManager.create(tunnelName, config)
                    tunnel.setStateAsync(Tunnel.State.UP)
                    // The very first attempt gets the shortest wait; the first port of a later interface the longest.
                    val timeoutMs = if (attempt == 1) 6000L else if (portIndex == 0) 10000L else 8000L
                    if (waitForHandshake(tunnel, timeoutMs)) {
                        connected = true
                        connectedInterface = plan.interfaceName
                        connectedPort = port
                        break@outer
                    }

                    // Failing to capture a snapshot is only logged and does not stop the retries.
                    try {
                        FailureSnapshot.capture(requireContext(), tunnel, server.id, port, attempt)
                    } catch (e: Exception) {
                        RemoteLog.warn(logTag, "FailureSnapshot.capture failed: " + e.message, e)
                    }
                    RemoteLog.warn(
                        logTag,
                        "attempt $attempt iface=${plan.interfaceName} port=$port \u2192 no handshake within ${timeoutMs}ms"
                    )
                    // Only the most recent failure is kept; it ends up in the thrown exception's
                    // message.
                    lastFailure = "HANDSHAKE_FAILED (iface ${plan.interfaceName} port $port)"
                    try {
                        tunnel.setStateAsync(Tunnel.State.DOWN)
                    } catch (e: Exception) {
                    }
                    try {
                        tunnelManager.delete(tunnel)
                    } catch (e: Exception) {
                    }
                }

                // Reached only after every port of this interface has failed, since success breaks
                // past it. Clearing the saved port lets the server's own order apply next time.
                if (!connected) {
                    ConnectionPrefs.clearPreferredPort(server.id, plan.interfaceName, networkKey)
                }
            }

            // On success the working port is saved, the state is updated, the watchdog starts for
            // this server, and the battery prompt may appear.
            if (connected) {
                if (connectedInterface != null && connectedPort != null) {
                    ConnectionPrefs.savePreferredPort(server.id, connectedInterface, networkKey, connectedPort)
                }
                connectedServerId = server.id
                connectingServerId = null
                updateServerAdapter()
                updateStatusView(ConnectionState.CONNECTED, server)
                Watchdog.start(server.id)
                requestBatteryExemption()
                RemoteLog.flush()
                return
            }

            // Picks the first online server that is neither this one nor already tried. If none is
            // left, the HANDSHAKE_FAILED exception is mapped to the handshake message below.
            val fallback = servers.firstOrNull {
                it.id != server.id && !excludedServerIds.contains(it.id) && it.status == "online"
            } ?: throw Exception("HANDSHAKE_FAILED: $lastFailure")
            RemoteLog.warn(
                logTag,
                "HANDSHAKE_FAILED on server ${server.id} (all interfaces) \u2014 falling back to server ${fallback.id}"
            )
            connectingServerId = null
            updateServerAdapter()
            // The exclusion set grows with each hop, so the chain ends after at most as many
            // servers as the list holds. The recursive call handles its own errors.
            connectToServer(fallback, excludedServerIds + server.id)
        } catch (e: Exception) {
            // A cancelled connect (the fragment is going away) ends here; the views may be gone.
            if (e is CancellationException) throw e
            // Any other failure logs, clears the connecting flag, returns to idle and shows a
            // mapped message if the fragment is attached.
            RemoteLog.error(logTag, "Failed to connect to server ${server.id}", e)
            RemoteLog.flush()
            connectingServerId = null
            updateServerAdapter()
            updateStatusView(ConnectionState.IDLE, null)
            if (isAdded) {
                Toast.makeText(context, connectErrorMessage(e), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * The watchdog is stopped before the tunnels go down. Only the local teardown can reach the
     * outer catch, because a failed server-side release is swallowed.
     */
    suspend fun disconnectServer(server: ServerInfo) {
        try {
            Watchdog.stop()
            bringDownPzInterfaces()
            try {
                ApiClient.disconnect(requireContext(), server.id)
            } catch (e: Exception) {
                // The local tunnel is already down; a failed server-side release is not fatal.
            }
            connectedServerId = null
            updateServerAdapter()
            updateStatusView(ConnectionState.IDLE, null)
        } catch (e: Exception) {
            RemoteLog.error(logTag, "Failed to disconnect", e)
            if (isAdded) {
                Toast.makeText(
                    context,
                    getString(R.string.server_disconnect_error, e.message ?: ""),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /** Stops and removes every running "pz-" tunnel; failures per tunnel are ignored. */
    suspend fun bringDownPzInterfaces() {
        val tunnelManager = Application.getTunnelManager()
        // Iterates over a copy, so deletions inside the loop do not change the collection being
        // walked.
        for (tunnel in tunnelManager.getTunnels().toList()) {
            // Only UP tunnels are removed. A pz tunnel that is down stays registered until
            // connectToServer deletes it by name.
            if (tunnel.name.startsWith("pz-") && tunnel.state == Tunnel.State.UP) {
                try {
                    tunnel.setStateAsync(Tunnel.State.DOWN)
                } catch (e: Exception) {
                }
                try {
                    tunnelManager.delete(tunnel)
                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * API errors are mapped by HTTP code. For 403, the error text is checked for the listed
     * subscription phrases, and a blank text falls back to "HTTP 403". Other exceptions are
     * checked in order: subscription phrases, the HANDSHAKE_FAILED prefix, network-failure
     * substrings, then the raw message.
     */
    private fun connectErrorMessage(e: Exception): String {
        if (e is ApiClient.ApiException) {
            return when (e.code) {
                401 -> getString(R.string.server_session_expired)
                402 -> getString(R.string.servers_subscription_connect_error)
                403 -> {
                    val message = e.errorMessage ?: ""
                    if (message.contains("не оплачен") || message.contains("истёк") || message.contains("Истёк")) {
                        getString(R.string.servers_subscription_connect_error)
                    } else {
                        getString(R.string.server_error, if (message.isBlank()) "HTTP 403" else message)
                    }
                }
                else -> getString(R.string.server_error, e.errorMessage ?: "HTTP ${e.code}")
            }
        }
        val message = e.message ?: ""
        if (message.contains("не оплачен") || message.contains("истёк")) {
            return getString(R.string.servers_subscription_connect_error)
        }
        if (message.startsWith("HANDSHAKE_FAILED")) {
            return getString(R.string.server_handshake_failed)
        }
        // Locale.ROOT keeps lowercasing independent of the device language. For example, a message
        // naming UnknownHostException contains "unknownhost" once lowercased and maps to the
        // no-network text.
        val lower = message.lowercase(Locale.ROOT)
        if (lower.contains("unable to resolve host") || lower.contains("failed to connect") ||
            lower.contains("connection refused") || lower.contains("timeout") ||
            lower.contains("no address associated") || lower.contains("network is unreachable") ||
            lower.contains("enetunreach") || lower.contains("econnrefused") ||
            lower.contains("unknownhost")
        ) {
            return getString(R.string.server_connect_no_network)
        }
        return getString(R.string.server_error, message)
    }

    /** Asks at most once every three days to exclude the app from battery optimizations. */
    suspend fun requestBatteryExemption() {
        // Returns without prompting if the fragment is detached, the power service is missing, or
        // the app is already exempt.
        val ctx = context ?: return
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as? PowerManager
        if (pm == null || pm.isIgnoringBatteryOptimizations(ctx.packageName)) return
        // 259,200,000 ms equals 3 × 24 × 3,600,000, which is three days.
        val minIntervalMs = 259_200_000L
        val lastShownAt = ConnectionPrefs.getBatteryPromptShownAt()
        val now = System.currentTimeMillis()
        if (now - lastShownAt < minIntervalMs) return
        // The timestamp is stored before the isAdded check, so a detached fragment still uses up
        // the three-day window.
        ConnectionPrefs.setBatteryPromptShownAt(now)
        if (!isAdded) return
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.battery_opt_title)
            .setMessage(R.string.battery_opt_message)
            .setPositiveButton(R.string.battery_opt_allow) { _, _ ->
                try {
                    // If no settings screen handles the intent, the ActivityNotFoundException is
                    // ignored and nothing opens.
                    startActivity(
                        Intent(
                            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                            Uri.parse("package:" + ctx.packageName)
                        )
                    )
                } catch (e: ActivityNotFoundException) {
                }
            }
            .setNegativeButton(R.string.battery_opt_later, null)
            .show()
    }

    /**
     * The IPv6 form is tried first. Without an Endpoint line, or with a non-numeric port, the
     * result is null and callers use 443. For example, "Endpoint = [::1]:51820" gives 51820.
     */
    private fun parseEndpointPort(config: String): Int? {
        endpointIpv6PortRegex.find(config)?.let { return it.groupValues[1].toIntOrNull() }
        return endpointHostPortRegex.find(config)?.groupValues?.get(1)?.toIntOrNull()
    }

    /** Moves the port that last worked on this network to the front of the list. */
    private suspend fun preferLastWorkingPort(
        ports: List<Int>,
        serverId: Int,
        interfaceName: String,
        networkKey: NetworkKey
    ): List<Int> {
        // For example, with ports [443, 8443, 51820] and preferred port 51820, the index is 2 and
        // the result is [51820, 443, 8443]. An index of 0, or -1 when the port is absent, returns
        // the list unchanged.
        val preferred = ConnectionPrefs.getPreferredPort(serverId, interfaceName, networkKey) ?: return ports
        val index = ports.indexOf(preferred)
        if (index <= 0) return ports
        return listOf(preferred) + ports.subList(0, index) + ports.subList(index + 1, ports.size)
    }

    private fun replaceEndpointPort(port: Int, config: String): String {
        // MULTILINE makes every Endpoint line in the config get the new port. For example, port
        // 8443 turns "Endpoint = [::1]:443" into "Endpoint = [::1]:8443".
        val withIpv6 = endpointIpv6Regex.replace(config) { "${it.groupValues[1]}:$port" }
        return endpointHostRegex.replace(withIpv6) { "${it.groupValues[1]}:$port" }
    }

    /** Polls every 500 ms until the backend reports a handshake or the timeout elapses. */
    suspend fun waitForHandshake(tunnel: PeerStats, timeoutMs: Long): Boolean {
        // The deadline uses wall-clock time. The check runs before the first delay, so an existing
        // handshake returns true at once.
        val deadline = System.currentTimeMillis() + timeoutMs
        val backend = Application.getBackend()
        while (System.currentTimeMillis() < deadline) {
            // Positive once a handshake has taken place.
            val handshake = try {
                // A failed query becomes -99, which counts as no handshake, and polling continues
                // until the deadline.
                backend.getLastHandshake(tunnel)
            } catch (e: Exception) {
                -99L
            }
            if (handshake > 0L) return true
            delay(500L)
        }
        return false
    }
}
