/*
 * Writes the integer value into a DataStore MutablePreferences under a key that
 * RootChecker.buildEntry derives from stat, name and user. The caller supplies the preferences
 * through invoke, which makes a fresh copy via create, binds the preferences to scope and runs
 * invokeSuspend once with Unit.
 */
package app.remotelog;

import kotlin.ResultKt;

import kotlin.jvm.functions.Function2;

import androidx.datastore.preferences.core.MutablePreferences;
import androidx.datastore.preferences.core.Preferences;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.SuspendLambda;

public final class AuthStateEmitter extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Holds the MutablePreferences passed to create and is null on a constructed instance, so
     * invokeSuspend only works on a copy made by create.
     */
    public Object scope;
    public final int stat;
    public final String name;
    public final NetworkType user;
    public final int value;

    @Override
    public final Object invoke(Object p1, Object p2) {
        return ((AuthStateEmitter) create((MutablePreferences) p1, (Continuation) p2)).invokeSuspend(Unit.INSTANCE);
    }

    public AuthStateEmitter(int stat, String name, NetworkType user, int value, Continuation continuation) {
        super(2, continuation);
        this.stat = stat;
        this.name = name;
        this.user = user;
        this.value = value;
    }

    @Override
    public final Continuation create(Object p1, Continuation continuation) {
        AuthStateEmitter latestInternal = new AuthStateEmitter(
                this.stat, this.name,
                this.user,
                this.value,
                continuation);
        latestInternal.scope = p1;
        return latestInternal;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // Rethrows if the resume value carries a failure, before any preference is touched.
        ResultKt.throwOnFailure(obj);
        MutablePreferences preferences = (MutablePreferences) this.scope;
        Preferences.Key key = RootChecker.buildEntry(this.stat, this.name, this.user);
        // The value is stored boxed as an Integer and replaces any earlier value under the same
        // key.
        preferences.set(key, Integer.valueOf(this.value));
        return Unit.INSTANCE;
    }
}
