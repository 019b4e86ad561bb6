/*
 * Coroutine body for a preferences edit that stores the captured long value. create() builds a
 * fresh instance carrying the value and the MutablePreferences scope. invoke() makes that copy and
 * runs its invokeSuspend() directly, which does the one write. Because nothing suspends, the edit
 * completes inside invoke(), which returns Unit.
 */
package app.remotelog;

import androidx.datastore.preferences.core.MutablePreferences;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

// Writes the long value under RootChecker.valueKey.
public final class SendLongLambda extends SuspendLambda implements Function2<Object, Object, Object> {
    public final long value;
    public Object scope;

    public SendLongLambda(long value, Continuation completion) {
        super(2, completion);
        this.value = value;
    }

    @Override
    public final Continuation create(Object scope, Continuation completion) {
        SendLongLambda copy = new SendLongLambda(value, completion);
        copy.scope = scope;
        return copy;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        // scope must be a MutablePreferences, otherwise the cast throws ClassCastException.
        SendLongLambda copy = (SendLongLambda) create((MutablePreferences) scope, (Continuation) completion);
        Unit unit = Unit.INSTANCE;
        copy.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object value) {
        MutablePreferences preferences = (MutablePreferences) this.scope;
        // Rethrows if the resumed value is a failed Result, so nothing is written after a failure.
        ResultKt.throwOnFailure(value);
        // The primitive is boxed to a Long because the preference stores an object value.
        preferences.set(RootChecker.valueKey, new Long(this.value));
        return Unit.INSTANCE;
    }
}
