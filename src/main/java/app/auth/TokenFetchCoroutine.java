package app.auth;

import m5.a0_2;

import org.amnezia.awg.api.TokenManager;

import a.a_2;

import c5.p_2;

import u4.d_2;

public final class TokenFetchCoroutine extends w4.g_2 implements p_2 {
    public final TokenManager $this_getToken;

    public TokenFetchCoroutine(TokenManager tokenManager, d_2 continuation) {
        super(2, continuation);
        this.$this_getToken = tokenManager;
    }

    @Override
    public final d_2 create(Object value, d_2 continuation) {
        return new TokenFetchCoroutine(this.$this_getToken, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object argument) {
        return ((TokenFetchCoroutine) create((a0_2) scope, (d_2) argument)).invokeSuspend(q4.g_2.a);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        a_2.Z(result);
        // The stored token returned by getToken is the coroutine's result.
        return this.$this_getToken.getToken();
    }
}
