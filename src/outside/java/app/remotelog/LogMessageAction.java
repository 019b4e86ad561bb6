/*
 * Captures a message and, when run, calls d on the object handed to create, passing
 * RootChecker.MESSAGE_KEY and that message.
 */
package app.remotelog;

public final class LogMessageAction extends w4.g_2 implements c5.p_2 {
    public Object L$0;
    public final String $message;

    public LogMessageAction(String $message, u4.d_2 $super) {
        super(2, $super);
        this.$message = $message;
    }

    @Override
    public final u4.d_2 create(Object value, u4.d_2 completion) {
        // Each call gets a fresh instance carrying the same message, with the object to act on
        // kept in L$0.
        LogMessageAction action = new LogMessageAction(this.$message, completion);
        action.L$0 = value;
        return action;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Runs the body at once and returns q4.g_2.a whatever invokeSuspend returns.
        LogMessageAction action = (LogMessageAction) create((d1.b_2) obj, (u4.d_2) obj2);
        q4.g_2 unit = q4.g_2.a;
        action.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        d1.b_2 preferences = (d1.b_2) this.L$0;
        a.a_2.Z(obj);
        preferences.d(RootChecker.MESSAGE_KEY, this.$message);
        return q4.g_2.a;
    }
}
