/*
 * Keeps the server and the resume state for ServerListFragment.disconnectServer while it is
 * suspended.
 */
package app.serverlist;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import org.amnezia.awg.api.ServerInfo;

public final class ServerConnectContinuation extends ContinuationImpl {
    public ServerInfo server;
    public Object result;
    public int label;
    public final ServerListFragment fragment;

    public ServerConnectContinuation(ServerListFragment serverListFragment, ContinuationImpl continuation) {
        super(continuation);
        this.fragment = serverListFragment;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Sets the sign bit of label and calls disconnectServer again with null for the server, so
        // the server has to come from the saved field.
        this.label |= Integer.MIN_VALUE;
        return this.fragment.disconnectServer(null, this);
    }
}
