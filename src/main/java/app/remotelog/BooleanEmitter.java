/*
 * Writes the tunnel flag into DataStore preferences under RootChecker.TUNNEL_KEY. invoke builds a
 * copy through create, binds the preferences to scope and runs invokeSuspend once.
 */
package app.remotelog;

import kotlin.ResultKt;

import kotlin.jvm.functions.Function2;

import androidx.datastore.preferences.core.MutablePreferences;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.SuspendLambda;

public final class BooleanEmitter extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Set only on the copy made by create; invokeSuspend casts it to MutablePreferences.
     */
    public Object scope;
    public final boolean tunnel;

    @Override
    public final Object invoke(Object p1, Object p2) {
        return ((BooleanEmitter) create((MutablePreferences) p1, (Continuation) p2)).invokeSuspend(Unit.INSTANCE);
    }

    public BooleanEmitter(boolean z, Continuation continuation) {
        super(2, continuation);
        this.tunnel = z;
    }

    @Override
    public final Continuation create(Object p1, Continuation continuation) {
        BooleanEmitter latestInternal = new BooleanEmitter(this.tunnel, continuation);
        latestInternal.scope = p1;
        return latestInternal;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // Stops on a failed resume value before writing; the flag is stored boxed and replaces any
        // earlier value.
        ResultKt.throwOnFailure(obj);
        ((MutablePreferences) this.scope).set(RootChecker.TUNNEL_KEY, Boolean.valueOf(this.tunnel));
        return Unit.INSTANCE;
    }
}
