/*
 * Supplies objects tied to a NetworkStateBinder, selected by kind. Kind 0 returns the
 * ConnectivityManager looked up for the owner's context, null-checked and cast. Any other kind
 * returns a new ConnectivityWatcher built with 1 and the owner.
 */
package app.remotelog;

import android.net.ConnectivityManager;

import kotlin.jvm.internal.Intrinsics;
import network.ConnectivityWatcher;

public final class ConnectivityProvider implements c5.a_2 {
    public final int kind;
    public final NetworkStateBinder owner;

    public ConnectivityProvider(NetworkStateBinder networkStateBinder, int i) {
        this.kind = i;
        this.owner = networkStateBinder;
    }

    @Override
    public final Object a() {
        switch (this.kind) {
            case 0:
                Object b = f0.d_2.b(this.owner.context, ConnectivityManager.class);
                Intrinsics.checkNotNull(b);
                return (ConnectivityManager) b;
            default:
                return new ConnectivityWatcher(1, this.owner);
        }
    }
}
