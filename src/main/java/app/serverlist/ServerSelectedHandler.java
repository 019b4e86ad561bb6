package app.serverlist;

import android.content.Intent;
import android.net.VpnService;

import org.amnezia.awg.api.ServerInfo;

/**
 * Callback for a chosen server. Mode 0 checks VPN permission before connecting; any other mode
 * connects directly.
 */
public final class ServerSelectedHandler implements c5.l_2 {
    public final int mode;
    public final ServerListFragment fragment;

    public ServerSelectedHandler(ServerListFragment serverListFragment, int i) {
        this.mode = i;
        this.fragment = serverListFragment;
    }

    @Override
    public final Object f(Object obj) {
        switch (this.mode) {
            case 0:
                d5.i.e((ServerInfo) obj, "server");
                ServerListFragment serverListFragment = this.fragment;
                Intent intentPrepare = VpnService.prepare(serverListFragment.M());
                // A non-null intent means VPN consent is still needed. The server id is stored in
                // pendingConnectId before the consent screen is launched.
                if (intentPrepare != null) {
                    serverListFragment.pendingConnectId = ((ServerInfo) obj).getId();
                    serverListFragment.resultHolder.a(intentPrepare);
                } else {
                    m5.c0_2.m(androidx.lifecycle.r0_2.e(serverListFragment), null, new ServerConnectCoroutine(serverListFragment, (ServerInfo) obj, null), 3);
                }
                return q4.g_2.a;
            // Any mode other than 0 skips the permission check.
            default:
                d5.i.e((ServerInfo) obj, "server");
                ServerListFragment serverListFragment2 = this.fragment;
                m5.c0_2.m(androidx.lifecycle.r0_2.e(serverListFragment2), null, new ConnectServer(serverListFragment2, (ServerInfo) obj, null), 3);
                return q4.g_2.a;
        }
    }
}
