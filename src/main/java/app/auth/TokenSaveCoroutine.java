package app.auth;

import m5.a0_2;

import org.amnezia.awg.api.RefreshResponse;
import org.amnezia.awg.api.TokenManager;

import a.a_2;

import c5.p_2;

import u4.d_2;

public final class TokenSaveCoroutine extends w4.g_2 implements p_2 {
    public final TokenManager $this_saveToken;
    public final RefreshResponse $token;

    public TokenSaveCoroutine(TokenManager tokenManager, RefreshResponse refreshResponse, d_2 continuation) {
        super(2, continuation);
        this.$this_saveToken = tokenManager;
        this.$token = refreshResponse;
    }

    @Override
    public final d_2 create(Object value, d_2 continuation) {
        return new TokenSaveCoroutine(this.$this_saveToken, this.$token, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object argument) {
        return ((TokenSaveCoroutine) create((a0_2) scope, (d_2) argument)).invokeSuspend(q4.g_2.a);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        a_2.Z(result);
        // Only the token string is saved; the rest of the response is dropped.
        String token = this.$token.getToken();
        // Whatever saveToken returns becomes the coroutine's result.
        return this.$this_saveToken.saveToken(token);
    }
}
