/*
 * Keeps the resumed value in result, sets the sign bit of label and calls RootChecker.check with
 * itself; L$0 and L$1 are not written here.
 */
package app.remotelog;

public final class LogContinuation extends w4.c_2 {
    public z0.g_2 L$0;
    public String L$1;
    public Object result;
    public int label;
    public final RootChecker this$0;

    public LogContinuation(RootChecker $receiver, w4.c_2 $super) {
        super($super);
        this.this$0 = $receiver;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.check(this);
    }
}
