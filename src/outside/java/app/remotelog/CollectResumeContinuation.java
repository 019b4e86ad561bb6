/*
 * Resumes FlowCollectorState.collect: it saves the incoming value, sets the top bit of label so
 * collect sees a continuation, and passes itself back with null as the first argument.
 */
package app.remotelog;

import u4.Continuation;

import w4.ContinuationImpl;

public final class CollectResumeContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    public final FlowCollectorState state;

    public CollectResumeContinuation(FlowCollectorState flowCollectorState, Continuation continuation) {
        super(continuation);
        this.state = flowCollectorState;
    }

    @Override
    public final Object invokeSuspend(Object p1) {
        this.result = p1;
        this.label |= 0x80000000;
        return this.state.collect(null, this);
    }
}
