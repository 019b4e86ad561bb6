package org.amnezia.awg.fragment

import android.net.VpnService
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.amnezia.awg.api.ServerInfo

// Server action callbacks created in ServerListFragment.onViewCreated.
// classId 0 = connect: asks for VPN permission first if needed, remembering the server in pendingConnectServer
// any other classId = disconnect from the server
internal class ServerListFragmentServerAction(
    private val fragment: ServerListFragment,
    private val classId: Int
) : (ServerInfo) -> Unit {
    override fun invoke(server: ServerInfo) {
        if (classId == 0) {
            // prepare returns null once VPN permission is already granted; otherwise its intent
            // must be shown to the user before connecting.
            val vpnIntent = VpnService.prepare(fragment.requireContext())
            if (vpnIntent != null) {
                fragment.pendingConnectServer = server
                fragment.vpnPermissionLauncher.launch(vpnIntent)
            } else {
                fragment.connectToServer(server, emptySet())
            }
        } else {
            fragment.lifecycleScope.launch { fragment.disconnectFromServer(server) }
        }
    }
}
