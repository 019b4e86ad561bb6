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

/**
 * Callback for a chosen server. Mode 0 checks VPN permission before connecting; any other mode
 * connects directly.
 */
public final class ServerSelectedHandler implements Function1<ServerInfo, Unit> {
    public final int mode;
    public final ServerListFragment fragment;

    public ServerSelectedHandler(ServerListFragment serverListFragment, int i) {
        this.mode = i;
        this.fragment = serverListFragment;
    }

    @Override
    public final Unit invoke(ServerInfo obj) {
        switch (this.mode) {
            case 0:
                Intrinsics.checkNotNullParameter((ServerInfo) obj, "server");
                ServerListFragment serverListFragment = this.fragment;
                Intent intentPrepare = VpnService.prepare(serverListFragment.requireContext());
                // A non-null intent means VPN consent is still needed. The server id is stored in
                // pendingConnectId before the consent screen is launched.
                if (intentPrepare != null) {
                    serverListFragment.pendingConnectId = ((ServerInfo) obj).getId();
                    serverListFragment.getVpnPermissionLauncher().launch(intentPrepare);
                } else {
                    BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(serverListFragment), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                            (scope, completion) -> ServerConnectCoroutineKt.serverConnectCoroutine(serverListFragment, (ServerInfo) obj, completion));
                }
                return Unit.INSTANCE;
            // Any mode other than 0 skips the permission check.
            default:
                Intrinsics.checkNotNullParameter((ServerInfo) obj, "server");
                ServerListFragment serverListFragment2 = this.fragment;
                BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(serverListFragment2), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                        (scope, completion) -> ConnectServerKt.connectServer(serverListFragment2, (ServerInfo) obj, completion));
                return Unit.INSTANCE;
        }
    }
}
