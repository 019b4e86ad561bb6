/*
 * Process-wide holder for the current non-VPN network and a deferred that completes with it;
 * writers synchronize on lock.
 */
package app.remotelog;

import android.net.Network;

import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.CompletableDeferredKt;
import kotlinx.coroutines.Job;

public abstract class NonVpnNetworkState {
    public static final Object lock = new Object();
    public static volatile CompletableDeferred<Network> state = CompletableDeferredKt.CompletableDeferred((Job) null);
    public static volatile boolean registered;
    public static volatile Network network;
}
