/*
 * Coroutine body that reads the current token from a captured TokenManager. invoke builds a copy
 * bound to the supplied continuation and runs it at once, passing through whatever getToken
 * returns.
 */
package app.auth;

import kotlinx.coroutines.CoroutineScope;

import org.amnezia.awg.api.TokenManager;

import kotlin.ResultKt;
import kotlin.Unit;

import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlin.coroutines.Continuation;

public final class TokenFetchCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final TokenManager $this_getToken;

    public TokenFetchCoroutine(TokenManager tokenManager, Continuation continuation) {
        super(2, continuation);
        this.$this_getToken = tokenManager;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        // The copy keeps the same TokenManager, so every run reads from one manager.
        return new TokenFetchCoroutine(this.$this_getToken, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object argument) {
        return ((TokenFetchCoroutine) create((CoroutineScope) scope, (Continuation) argument)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // A failed resume result is rethrown before the token is read.
        ResultKt.throwOnFailure(result);
        return this.$this_getToken.getToken();
    }
}
