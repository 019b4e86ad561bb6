/*
 * Continuation that calls Watchdog.onAlarmTick again with itself when resumed; it also carries
 * fields for two times, a step and peer stats.
 */
package app.remotelog;

import app.tunnel.PeerStats;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SessionContinuation extends ContinuationImpl {
    public long startTime;
    public long lastTime;
    public Object result;
    public final Watchdog watchdog;
    public int step;
    public int label;
    public PeerStats user;

    public SessionContinuation(Watchdog watchdog, ContinuationImpl continuation) {
        super(continuation);
        this.watchdog = watchdog;
    }

    @Override
    public final Object invokeSuspend(Object p1) {
        this.result = p1;
        // Setting the top bit of label tells onAlarmTick it is continuing rather than starting
        // afresh.
        this.label |= 0x80000000;
        return this.watchdog.onAlarmTick(this);
    }
}
