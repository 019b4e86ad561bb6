package app.tunnel

import org.amnezia.awg.Application
import org.amnezia.awg.backend.TransferStats
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.config.Config

/** One tunnel of the app: its name, the state the backend last reported, its config and its traffic statistics. */
class PeerStats internal constructor(
    private val manager: PeerConfig,
    private val tunnelName: String,
    config: Config?,
    state: Tunnel.State,
) : Tunnel {
    var state: Tunnel.State = state
        private set

    /** The config, loaded from the manager's store when it is first needed (tunnelStart). */
    var tunnelHandle: Config? = config
    var transferStats: TransferStats? = null

    /** The state as the app sees it, and the state the backend holds, for failure snapshots. */
    val tunnelState: Tunnel.State get() = state
    val connectionStatus: Tunnel.State get() = Application.get().backend.getState(this)

    override fun getName(): String = tunnelName

    override fun onStateChange(newState: Tunnel.State) {
        state = newState
    }

    /** The config that goes to the backend when the tunnel goes UP. */
    fun describe(): Config? = tunnelHandle

    /** The compiled pieces announce a changed property here (1 config, 7 statistics); no view observes tunnels in this app. */
    fun setEventId(id: Int) {}

    suspend fun setStateAsync(state: Tunnel.State): Tunnel.State = manager.setTunnelState(this, state)

    suspend fun setConfigAsync(config: Config): Config = manager.setTunnelConfig(this, config)

    suspend fun stats(): TransferStats = tunnelConfig(this)
}
