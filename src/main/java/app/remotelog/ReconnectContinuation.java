/*
 * Suspension frame for FlowCollectorState.emit. It saves the resumed value, sets the sign bit of
 * label to mark a resume, and calls emit again on the same outer collector.
 */
package app.remotelog;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ReconnectContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    /**
     * Fixed at construction, so a resume returns to that collector.
     */
    public final FlowCollectorState outer;

    public ReconnectContinuation(FlowCollectorState flowCollectorState, Continuation continuation) {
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
