package app.remotelog;

// Writes the long value under RootChecker.valueKey.
public final class SendLongLambda extends w4.g_2 implements c5.p_2 {
    public final long value;
    public Object scope;

    public SendLongLambda(long value, u4.d_2 completion) {
        this.value = value;
        super(2, completion);
    }

    @Override
    public final u4.d_2 create(Object scope, u4.d_2 completion) {
        // The new instance keeps value and stores the scope that invokeSuspend later casts.
        SendLongLambda copy = new SendLongLambda(value, completion);
        copy.scope = scope;
        return copy;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        // scope must be a d1.b_2, otherwise the cast throws ClassCastException.
        SendLongLambda copy = (SendLongLambda) create((d1.b_2) scope, (u4.d_2) completion);
        q4.g_2 unit = q4.g_2.a;
        copy.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object value) {
        d1.b_2 preferences = (d1.b_2) this.scope;
        a.a_2.Z(value);
        // Stored boxed as Long under valueKey.
        preferences.d(RootChecker.valueKey, new Long(this.value));
        return q4.g_2.a;
    }
}
