/*
 * Writes or clears one string entry in DataStore preferences. invoke copies the lambda through
 * create with the target preferences in scope, then invokeSuspend either sets the string or
 * deletes the entry.
 */
package app.remotelog;

import kotlin.ResultKt;

import kotlin.jvm.functions.Function2;

import androidx.datastore.preferences.core.MutablePreferences;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.SuspendLambda;

/**
 * Stores msg, a tunnel name, under LAST_USED_TUNNEL_KEY, or removes the key when msg is null.
 */
public final class ErrorMessageEmitter extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Null until create binds the preferences; invokeSuspend on a constructed instance would fail
     * when it dereferences it.
     */
    public Object scope;
    public final String msg;

    @Override
    public final Object invoke(Object p1, Object p2) {
        return ((ErrorMessageEmitter) create((MutablePreferences) p1, (Continuation) p2)).invokeSuspend(Unit.INSTANCE);
    }

    public ErrorMessageEmitter(String str, Continuation continuation) {
        super(2, continuation);
        this.msg = str;
    }

    @Override
    public final Continuation create(Object p1, Continuation continuation) {
        ErrorMessageEmitter latestInternal = new ErrorMessageEmitter(this.msg,
                continuation);
        latestInternal.scope = p1;
        return latestInternal;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        MutablePreferences preferences = (MutablePreferences) this.scope;
        // Only null removes the key, so an empty string "" is still stored as a value.
        if (this.msg == null) {
            preferences.remove(RootChecker.LAST_USED_TUNNEL_KEY);
            return Unit.INSTANCE;
        }
        preferences.set(RootChecker.LAST_USED_TUNNEL_KEY, this.msg);
        return Unit.INSTANCE;
    }
}
