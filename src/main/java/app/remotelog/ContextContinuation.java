/*
 * Continuation that re-enters Watchdog.reconnect with itself when resumed, so reconnect can
 * continue from label and from the fields held here.
 */
package app.remotelog;

import android.content.Context;

import app.tunnel.PeerStats;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ContextContinuation extends ContinuationImpl {
    public Context authentication;
    public Object result;
    public int sdkLevel;
    public int label;
    public final Watchdog watchdog;
    public PeerStats user;
    public String user_session_id;

    public ContextContinuation(Watchdog watchdog, ContinuationImpl continuation) {
        super(continuation);
        this.watchdog = watchdog;
    }

    @Override
    public final Object invokeSuspend(Object p1) {
        this.result = p1;
        // The top bit of label tells reconnect this is a resumption, not a fresh call; the null, 0
        // and null arguments go along with it.
        this.label |= 0x80000000;
        return this.watchdog.reconnect(null, 0, null, this);
    }
}
