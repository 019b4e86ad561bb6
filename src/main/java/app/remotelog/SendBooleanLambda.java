package app.remotelog;

// Writes the flag under RootChecker.enabledKey.
public final class SendBooleanLambda extends w4.g_2 implements c5.p_2 {
public final boolean enabled;
public Object scope;

public SendBooleanLambda(boolean enabled, u4.d_2 completion) {
this.enabled = enabled;
super(2, completion);
}

@Override
public final u4.d_2 create(Object scope, u4.d_2 completion) {
// The new instance keeps the flag and stores the scope that invokeSuspend later casts.
SendBooleanLambda copy = new SendBooleanLambda(enabled, completion);
copy.scope = scope;
return copy;
}

@Override
public final Object invoke(Object scope, Object completion) {
// scope must be a d1.b_2, otherwise the cast throws ClassCastException.
SendBooleanLambda copy = (SendBooleanLambda) create((d1.b_2) scope, (u4.d_2) completion);
q4.g_2 unit = q4.g_2.a;
copy.invokeSuspend(unit);
return unit;
}

@Override
public final Object invokeSuspend(Object value) {
d1.b_2 preferences = (d1.b_2) this.scope;
a.a_2.Z(value);
// Stored boxed as Boolean under enabledKey.
preferences.d(RootChecker.enabledKey, Boolean.valueOf(this.enabled));
return q4.g_2.a;
}
}
