package app.tunnel

import app.config.NetworkState
import app.remotelog.ErrorSetEmitter
import app.remotelog.LogRepository
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import org.amnezia.awg.Application
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.config.Config

/**
 * The tunnel manager: the app's tunnels with their configs saved in configStore, the set of running tunnels and
 * the last one brought up (the quick settings tile toggles it), both kept in the settings store.
 */
class PeerConfig(internal val configStore: NetworkState) {
    /** The tunnels, looked up by name with get(name). */
    class Tunnels : CopyOnWriteArrayList<PeerStats>() {
        operator fun get(name: String): PeerStats? = firstOrNull { it.name == name }
    }

    /** Completed by start() with the saved tunnels. */
    val tunnels = CompletableDeferred<Tunnels>()
    private var lastUsed: PeerStats? = null

    val activeTunnel: PeerStats?
        get() = lastUsed

    suspend fun getTunnels(): Tunnels = tunnels.await()

    suspend fun setActiveTunnel(tunnel: PeerStats?) {
        lastUsed = tunnel
        tunnelName(tunnel)
    }

    /** Loads the saved tunnels (all DOWN in a new process) and the last-used one. */
    suspend fun start() {
        val names = withContext(Dispatchers.IO) { configStore.enumerate() }
        val list = Tunnels()
        names.forEach { list.add(PeerStats(this, it, null, Tunnel.State.DOWN)) }
        lastUsed = Application.getDataStore().data.first()[LogRepository.LAST_USED_TUNNEL_KEY]?.let { list[it] }
        tunnels.complete(list)
    }

    suspend fun create(name: String, config: Config?): PeerStats {
        val list = getTunnels()
        require(list[name] == null) { "Tunnel $name already exists" }
        if (config != null) withContext(Dispatchers.IO) { configStore.save(name, config) }
        return PeerStats(this, name, config, Tunnel.State.DOWN).also { list.add(it) }
    }

    suspend fun delete(tunnel: PeerStats) {
        tunnelSwitch(tunnel, this)
        saveState()
    }

    /** Brings the tunnels that were running back up; force is the caller's "whatever the settings say", and no setting holds it back here. */
    suspend fun restoreState(force: Boolean) {
        val running = Application.getDataStore().data.first()[LogRepository.RUNNING_TUNNELS_KEY] ?: return
        for (tunnel in getTunnels()) {
            if (tunnel.name in running) tunnel.setStateAsync(Tunnel.State.UP)
        }
    }

    internal suspend fun setTunnelState(tunnel: PeerStats, state: Tunnel.State): Tunnel.State {
        val up = if (state == Tunnel.State.TOGGLE) tunnel.state != Tunnel.State.UP else state == Tunnel.State.UP
        if (up && tunnel.tunnelHandle == null) tunnelStart(tunnel, this)
        withContext(Dispatchers.IO) { if (up) tunnelUp(tunnel) else tunnelDown(tunnel) }
        if (tunnel.state == Tunnel.State.UP) setActiveTunnel(tunnel)
        saveState()
        return tunnel.state
    }

    internal suspend fun setTunnelConfig(tunnel: PeerStats, config: Config): Config {
        tunnel.tunnelHandle = config
        withContext(Dispatchers.IO) {
            configStore.save(tunnel.name, config)
            if (tunnel.state == Tunnel.State.UP) tunnelUp(tunnel)
        }
        return config
    }

    /** Saves the names of the running tunnels for restoreState. */
    private suspend fun saveState() {
        val running = getTunnels().filter { it.state == Tunnel.State.UP }.map { it.name }.toSet()
        LogRepository.edit(ErrorSetEmitter(running, null))
    }
}

/** tunnelStart's IO step: the tunnel's saved config. */
internal fun tunnelStartBody(tunnel: PeerStats, mgr: PeerConfig): Config = mgr.configStore.load(tunnel.name)

/** tunnelSwitch's IO step: the saved config goes; tunnelSwitch puts the tunnel back if this throws. */
internal fun tunnelSwitchBody(tunnel: PeerStats, mgr: PeerConfig) = mgr.configStore.delete(tunnel.name)
