/*
 * Preferences edit block that removes the key built by RootChecker.buildEntry from the captured
 * code, tag and network type.
 */
package app.remotelog;

import androidx.datastore.preferences.core.MutablePreferences;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

public final class WriteLogEntry extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Holds the MutablePreferences given to create; invokeSuspend reads it back.
     */
    public Object L$0;
    public final int $code;
    public final String $tag;
    public final NetworkType $netType;

    public WriteLogEntry(int $code, String $tag, NetworkType $netType, Continuation $super) {
        super(2, $super);
        this.$code = $code;
        this.$tag = $tag;
        this.$netType = $netType;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        // Each call gets a fresh instance carrying the same code, tag and network type plus the
        // preferences being edited.
        WriteLogEntry action = new WriteLogEntry(this.$code, this.$tag, this.$netType, completion);
        action.L$0 = value;
        return action;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Runs the body at once and returns Unit whatever invokeSuspend returns; the body never
        // suspends.
        WriteLogEntry action = (WriteLogEntry) create((MutablePreferences) obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        action.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        MutablePreferences preferences = (MutablePreferences) this.L$0;
        ResultKt.throwOnFailure(obj);
        // Removing a key that is absent leaves the preferences unchanged.
        preferences.remove(RootChecker.buildEntry(this.$code, this.$tag, this.$netType));
        return Unit.INSTANCE;
    }
}
