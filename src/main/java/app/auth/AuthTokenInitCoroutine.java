/*
 * Coroutine body that resolves the TokenManager instance for an AuthActivity. create rebinds the
 * captured activity to a new continuation, and invoke runs that copy's invokeSuspend at once with
 * Unit as the starting result.
 */
package app.auth;

import kotlinx.coroutines.CoroutineScope;

import org.amnezia.awg.activity.AuthActivity;
import org.amnezia.awg.api.TokenManager;

import kotlin.ResultKt;
import kotlin.Unit;

import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlin.coroutines.Continuation;

public final class AuthTokenInitCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final AuthActivity activity;

    public AuthTokenInitCoroutine(AuthActivity activity, Continuation continuation) {
        super(2, continuation);
        this.activity = activity;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new AuthTokenInitCoroutine(this.activity, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object argument) {
        // The caller receives whatever invokeSuspend returns, which here is the TokenManager
        // itself.
        return ((AuthTokenInitCoroutine) create((CoroutineScope) scope, (Continuation) argument)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // Rethrows if the resumed result carries a failure; nothing in this body suspends.
        ResultKt.throwOnFailure(result);

        return TokenManager.Companion.getInstance(this.activity);
    }
}
