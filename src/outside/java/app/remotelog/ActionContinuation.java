/*
 * Stores the value it is resumed with in result, sets the sign bit of label and calls
 * UpdateChecker.updateCheckLoop again with null arguments and itself.
 */
package app.remotelog;

public final class ActionContinuation extends w4.c_2 {
    public c5.p_2 action;
    public Object result;
    public int label;
    public final UpdateChecker this$0;

    public ActionContinuation(UpdateChecker $receiver, w4.c_2 $super) {
        super($super);
        this.this$0 = $receiver;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.updateCheckLoop(null, null, this);
    }
}
