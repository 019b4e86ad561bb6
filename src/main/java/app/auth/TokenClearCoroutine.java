/*
 * Coroutine body that clears the stored token of the TokenManager obtained for a MainActivity.
 * create gives a fresh copy bound to a new continuation, and invoke runs that copy immediately
 * with Unit as its starting result.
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

public final class TokenClearCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivity activity;

    public TokenClearCoroutine(MainActivity mainActivity, Continuation continuation) {
        super(2, continuation);
        this.activity = mainActivity;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new TokenClearCoroutine(this.activity, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object argument) {
        ((TokenClearCoroutine) create((CoroutineScope) scope, (Continuation) argument)).invokeSuspend(Unit.INSTANCE);
        return Unit.INSTANCE;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);

        TokenManager.Companion.getInstance(this.activity).clearToken();
        return Unit.INSTANCE;
    }
}
