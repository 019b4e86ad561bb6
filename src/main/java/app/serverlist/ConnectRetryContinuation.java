/*
 * Holds the suspended state of ServerListFragment.waitForHandshake between resumptions: the peer
 * stats, tunnel backend, timeout and start time it works with, plus the result and label it
 * resumes from.
 */
package app.serverlist;

import app.tunnel.PeerStats;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import org.amnezia.awg.backend.Backend;

public final class ConnectRetryContinuation extends ContinuationImpl {
    public PeerStats peer;
    public Backend tunnel;
    public long timeoutMs;
    public long startedAt;
    public Object result;
    public int label;
    public final ServerListFragment fragment;

    public ConnectRetryContinuation(ServerListFragment serverListFragment, ContinuationImpl continuation) {
        super(continuation);
        this.fragment = serverListFragment;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // The sign bit of label is set before re-entry, and the call passes null and 0 for its
        // other arguments, so waitForHandshake has to take its state from these fields.
        this.label |= Integer.MIN_VALUE;
        return this.fragment.waitForHandshake(null, 0L, this);
    }
}
