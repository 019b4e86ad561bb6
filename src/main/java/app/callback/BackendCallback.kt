package app.callback

import app.vpn.service.enableTunnels
import kotlinx.coroutines.launch
import org.amnezia.awg.Application
import org.amnezia.awg.backend.UserspaceBackend

/** When the system starts the VPN as always-on, the saved running tunnels are brought back up. */
class BackendCallback : UserspaceBackend.AlwaysOnCallback {
    override fun alwaysOnTriggered() {
        Application.get().appScope.launch { enableTunnels() }
    }
}
