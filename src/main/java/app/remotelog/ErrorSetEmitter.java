/*
 * Writes or clears a string-set entry in DataStore preferences. invoke runs create to bind the
 * preferences to a fresh copy in scope, then invokeSuspend updates the entry once.
 */
package app.remotelog;

import kotlin.ResultKt;

import kotlin.jvm.functions.Function2;

import androidx.datastore.preferences.core.MutablePreferences;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import java.util.Set;

/**
 * Stores the tunnel names under RUNNING_TUNNELS_KEY, or removes the key when the set is empty.
 */
public final class ErrorSetEmitter extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Set only on the copy returned by create.
     */
    public Object scope;
    /**
     * Must not be null, since invokeSuspend calls isEmpty on it before anything else.
     */
    public final Set errors;

    @Override
    public final Object invoke(Object p1, Object p2) {
        return ((ErrorSetEmitter) create((MutablePreferences) p1, (Continuation) p2)).invokeSuspend(Unit.INSTANCE);
    }

    public ErrorSetEmitter(Set set, Continuation continuation) {
        super(2, continuation);
        this.errors = set;
    }

    @Override
    public final Continuation create(Object p1, Continuation continuation) {
        ErrorSetEmitter latestInternal = new ErrorSetEmitter(this.errors, continuation);
        latestInternal.scope = p1;
        return latestInternal;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        MutablePreferences preferences = (MutablePreferences) this.scope;
        // An empty set deletes the entry instead of storing an empty one, so readers find no key
        // at all.
        if (this.errors.isEmpty()) {
            preferences.remove(RootChecker.RUNNING_TUNNELS_KEY);
            return Unit.INSTANCE;
        }
        preferences.set(RootChecker.RUNNING_TUNNELS_KEY, this.errors);
        return Unit.INSTANCE;
    }
}
