/*
 * Stores the locals of ServerListFragment.connectToServer across suspension points so that the
 * connect routine can pick up again after each one. Its fields hold what the routine keeps between
 * steps: the target server, what has already been tried, the parsed config and peer statistics,
 * and the port and retry counters.
 */
package app.serverlist;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import app.remotelog.NetworkType;
import org.amnezia.awg.api.ConnectResponse;
import org.amnezia.awg.api.ServerInfo;
import org.amnezia.awg.config.Config;

import app.tunnel.PeerStats;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ConnectionContinuation extends ContinuationImpl {
    public int label;
    public ServerInfo server;
    public Set attemptedSet;
    public ConnectResponse connectResponse;
    public NetworkType networkType;
    public List attempts;
    public Object attempt;
    public Object interfaceName;
    public Object configText;
    public Object ports;
    public Serializable lastError;
    public Object lastResult;
    public Iterator iterator;
    public Config config;
    public PeerStats peer;
    public PeerStats previousPeer;
    public int index;
    public int port;
    public int retries;
    public int attemptNumber;
    public int portNumber;
    public int maxRetries;
    public int flags;
    public long startTime;
    public boolean connected;
    public Object result;
    public final ServerListFragment fragment;

    public ConnectionContinuation(ServerListFragment serverListFragment, ContinuationImpl continuation) {
        super(continuation);
        this.fragment = serverListFragment;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // As in the other continuations here, the sign bit of label is set. connectToServer is
        // then called with null for its first two arguments and this object as its continuation.
        this.label |= Integer.MIN_VALUE;
        return this.fragment.connectToServer(null, null, this);
    }
}
