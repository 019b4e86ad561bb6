/*
 * Saves the locals of Watchdog.triggerReconnect across suspensions: the attempt and count, config,
 * name, and the delay, start, end and timeout values.
 */
package app.remotelog;

import app.tunnel.PeerStats;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ConfigContinuation extends ContinuationImpl {
    public int attempt;
    public PeerStats config;
    public int count;
    public long delayMs;
    public long endTime;
    public String name;
    public Object result;
    public int label;
    public long startTime;
    public long timeoutMs;

    public ConfigContinuation(Continuation continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;

        // There is no owner field because the singleton Watchdog.INSTANCE is re-entered with this
        // frame.
        return Watchdog.INSTANCE.triggerReconnect(null, null, 0L, 0L, 0L, this);
    }
}
