/*
 * Suspension frame for FlowCollectorState.emit. It stores the resumed value and flags a resume in
 * the sign bit of label, then re-enters emit on the same outer collector.
 */
package app.remotelog;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ConnectContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    /**
     * Final, so each resume returns to the collector given at construction.
     */
    public final FlowCollectorState outer;

    public ConnectContinuation(FlowCollectorState flowCollectorState, Continuation continuation) {
        super(continuation);
        this.outer = flowCollectorState;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;

        return this.outer.emit(null, this);
    }
}
