/*
 * Callback run with a chosen ServerInfo, with two behaviours chosen by mode. Mode 0 first asks
 * VpnService.prepare whether the user still has to grant VPN permission. If so, it stores the
 * server id in the fragment and launches the permission request; otherwise it connects straight
 * away through serverConnectCoroutine. Any other mode launches connectServer without that check,
 * and both coroutines run in the fragment's lifecycle scope.
 */
package app.serverlist;

import android.content.Intent;
import android.net.VpnService;

import androidx.lifecycle.LifecycleOwnerKt;

import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import org.amnezia.awg.api.ServerInfo;

public final class ServerSelectedHandler implements Function1<ServerInfo, Unit> {
    public final int mode;
    public final ServerListFragment fragment;

    public ServerSelectedHandler(ServerListFragment serverListFragment, int mode) {
        this.mode = mode;
        this.fragment = serverListFragment;
    }

    @Override
    public final Unit invoke(ServerInfo server) {
        switch (this.mode) {
            case 0:
                Intrinsics.checkNotNullParameter(server, "server");
                ServerListFragment serverListFragment = this.fragment;
                Intent intentPrepare = VpnService.prepare(serverListFragment.requireContext());
                // A non-null intent means permission is still missing. The id is stored before the
                // launch because the result of the permission screen arrives in the launcher's own
                // callback, not here.
                if (intentPrepare != null) {
                    serverListFragment.pendingConnectId = server.getId();
                    serverListFragment.getVpnPermissionLauncher().launch(intentPrepare);
                } else {
                    BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(serverListFragment), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                            (scope, completion) -> ServerConnectCoroutineKt.serverConnectCoroutine(serverListFragment, server, completion));
                }
                return Unit.INSTANCE;
            // Every mode other than 0 lands here, including negative values.
            default:
                Intrinsics.checkNotNullParameter(server, "server");
                BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this.fragment), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                        (scope, completion) -> ConnectServerKt.connectServer(this.fragment, server, completion));
                return Unit.INSTANCE;
        }
    }
}
