/*
 * Holds the resume state of ReconnectWorker.doWork. invokeSuspend stores the incoming result, sets
 * the sign bit of label and calls doWork again with this object.
 */
package app.remotelog;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import app.tunnel.PeerConfig;
import app.tunnel.PeerStats;
import org.amnezia.awg.backend.Backend;
import org.amnezia.awg.util.ReconnectWorker;

public final class ReconnectWorkerContinuation extends ContinuationImpl {
    /**
     * None of these fields is written in this class; invokeSuspend changes only result and label.
     */
    public PeerStats stats;
    public Backend tunnel;
    public PeerConfig config;
    public int attempt;
    public long startTime;
    public long deadline;
    public long elapsed;
    public Object result;
    public int label;
    public final ReconnectWorker this$0;

    public ReconnectWorkerContinuation(ReconnectWorker $receiver, ContinuationImpl $super) {
        super($super);
        this.this$0 = $receiver;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.doWork(this);
    }
}
