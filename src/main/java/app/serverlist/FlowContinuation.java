/*
 * Keeps the state of ServerListFragment.bringDownPzInterfaces while it is suspended: the peer
 * config, the iterator it walks with and the current peer stats.
 */
package app.serverlist;

import java.util.Iterator;

import app.tunnel.PeerConfig;
import app.tunnel.PeerStats;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class FlowContinuation extends ContinuationImpl {
    public PeerConfig backend;
    public Iterator iterator;
    public PeerStats peer;
    public Object result;
    public int label;
    public final ServerListFragment fragment;

    public FlowContinuation(ServerListFragment serverListFragment, ContinuationImpl continuation) {
        super(continuation);
        this.fragment = serverListFragment;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Sets the sign bit of label and re-enters bringDownPzInterfaces with this object as its
        // only argument.
        this.label |= Integer.MIN_VALUE;
        return this.fragment.bringDownPzInterfaces(this);
    }
}
