/*
 * Coroutine body for a preferences edit that stores the captured enabled flag. create() builds a
 * fresh instance holding the flag and the MutablePreferences scope. invoke() makes that copy and
 * runs its invokeSuspend() at once, which performs the single write. With no suspension point the
 * whole edit finishes inside invoke(), which returns Unit.
 */
package app.remotelog;

import androidx.datastore.preferences.core.MutablePreferences;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

// Writes the flag under RootChecker.enabledKey.
public final class SendBooleanLambda extends SuspendLambda implements Function2<Object, Object, Object> {
public final boolean enabled;
public Object scope;

public SendBooleanLambda(boolean enabled, Continuation completion) {
super(2, completion);
this.enabled = enabled;
}

@Override
public final Continuation create(Object scope, Continuation completion) {
SendBooleanLambda copy = new SendBooleanLambda(enabled, completion);
copy.scope = scope;
return copy;
}

@Override
public final Object invoke(Object scope, Object completion) {
// scope must be a MutablePreferences, otherwise the cast throws ClassCastException.
SendBooleanLambda copy = (SendBooleanLambda) create((MutablePreferences) scope, (Continuation) completion);
Unit unit = Unit.INSTANCE;
copy.invokeSuspend(unit);
return unit;
}

@Override
public final Object invokeSuspend(Object value) {
MutablePreferences preferences = (MutablePreferences) this.scope;
// Rethrows if the resumed value is a failed Result, before anything is written.
ResultKt.throwOnFailure(value);
preferences.set(RootChecker.enabledKey, Boolean.valueOf(this.enabled));
return Unit.INSTANCE;
}
}
