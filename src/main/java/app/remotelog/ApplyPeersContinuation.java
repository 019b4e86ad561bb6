/*
 * Saves the locals of Watchdog.tryInterfaceFallback across suspensions: the peer list, its
 * iterator and current peer, two configs, a key, a flag and a state int, plus the label step.
 * invokeSuspend stores the resumed value and re-enters that method.
 */
package app.remotelog;

import java.util.Iterator;
import java.util.List;

import app.tunnel.PeerConfig;
import app.tunnel.PeerStats;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ApplyPeersContinuation extends ContinuationImpl {
    public int state;
    public PeerStats config;
    public String key;
    public Iterator iterator;
    public List peers;
    public boolean flag;
    public PeerStats nextConfig;
    public PeerConfig peer;
    public Object result;
    public int label;
    public final Watchdog owner;

    public ApplyPeersContinuation(Watchdog watchdog, ContinuationImpl baseContinuation) {
        super(baseContinuation);
        this.owner = watchdog;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The sign bit marks this call as a resume.
        this.label |= Integer.MIN_VALUE;

        return this.owner.tryInterfaceFallback(0, this);
    }
}
