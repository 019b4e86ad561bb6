/*
 * Continuation that calls Watchdog.onForeground again with itself when resumed; it also carries
 * fields for two times, a step and peer stats.
 */
package app.remotelog;

import app.tunnel.PeerStats;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ForegroundContinuation extends ContinuationImpl {
    public long startTime;
    public long lastTime;
    public Object result;
    public final Watchdog watchdog;
    public int step;
    public int label;
    public PeerStats user;

    public ForegroundContinuation(Watchdog watchdog, ContinuationImpl continuation) {
        super(continuation);
        this.watchdog = watchdog;
    }

    @Override
    public final Object invokeSuspend(Object p1) {
        this.result = p1;
        // The top bit of label marks this as a resumed call before onForeground is entered again.
        this.label |= 0x80000000;
        return this.watchdog.onForeground(this);
    }
}
