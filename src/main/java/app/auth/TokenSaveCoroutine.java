/*
 * Coroutine body that stores the token string carried by a RefreshResponse through a captured
 * TokenManager. create hands both captured values unchanged to each copy it makes, and invoke runs
 * that copy at once with Unit as its starting result.
 */
package app.auth;

import kotlinx.coroutines.CoroutineScope;

import org.amnezia.awg.api.RefreshResponse;
import org.amnezia.awg.api.TokenManager;

import kotlin.ResultKt;
import kotlin.Unit;

import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlin.coroutines.Continuation;

public final class TokenSaveCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final TokenManager $this_saveToken;
    public final RefreshResponse $token;

    public TokenSaveCoroutine(TokenManager tokenManager, RefreshResponse refreshResponse, Continuation continuation) {
        super(2, continuation);
        this.$this_saveToken = tokenManager;
        this.$token = refreshResponse;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new TokenSaveCoroutine(this.$this_saveToken, this.$token, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object argument) {
        return ((TokenSaveCoroutine) create((CoroutineScope) scope, (Continuation) argument)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        // Only the token string is stored; the rest of the RefreshResponse is not passed on.
        String token = this.$token.getToken();
        // The result of saveToken becomes the coroutine's result.
        return this.$this_saveToken.saveToken(token);
    }
}
