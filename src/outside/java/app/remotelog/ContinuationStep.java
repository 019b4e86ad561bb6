/*
 * Keeps the resumed value in result, sets the sign bit of label and re-enters
 * FlowCollectorState.step with a null first argument and itself.
 */
package app.remotelog;

public final class ContinuationStep extends w4.c_2 {
    public Object result;
    public int label;
    public final FlowCollectorState this$0;

    public ContinuationStep(FlowCollectorState $receiver, u4.d_2 $super) {
        super($super);
        this.this$0 = $receiver;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.step(null, this);
    }
}
