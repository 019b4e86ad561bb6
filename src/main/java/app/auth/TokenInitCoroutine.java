/*
 * Coroutine body that returns the TokenManager instance for a MainActivity, the same work
 * AuthTokenInitCoroutine does for AuthActivity. invoke creates a copy bound to the given
 * continuation and runs it immediately with Unit.
 */
package app.auth;

import kotlinx.coroutines.CoroutineScope;

import org.amnezia.awg.activity.MainActivity;
import org.amnezia.awg.api.TokenManager;

import kotlin.ResultKt;
import kotlin.Unit;

import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlin.coroutines.Continuation;

public final class TokenInitCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivity activity;

    public TokenInitCoroutine(MainActivity mainActivity, Continuation continuation) {
        super(2, continuation);
        this.activity = mainActivity;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new TokenInitCoroutine(this.activity, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object argument) {
        // The caller receives the TokenManager that invokeSuspend returns.
        return ((TokenInitCoroutine) create((CoroutineScope) scope, (Continuation) argument)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // Rethrows a failure result; the body has no suspension points.
        ResultKt.throwOnFailure(result);
        return TokenManager.Companion.getInstance(this.activity);
    }
}
