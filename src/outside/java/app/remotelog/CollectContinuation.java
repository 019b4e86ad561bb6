/*
 * Continuation that, when resumed, records the result, sets the top bit of label to mark a
 * resumption and calls FlowCollectorState.collect again with itself and a null first argument.
 */
package app.remotelog;

import u4.Continuation;

import w4.ContinuationImpl;

public final class CollectContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    public final FlowCollectorState state;

    public CollectContinuation(FlowCollectorState flowCollectorState, Continuation continuation) {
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
