package app.auth;

import m5.a0_2;

import org.amnezia.awg.activity.AuthActivity;
import org.amnezia.awg.api.TokenManager;

import a.a_2;

import c5.p_2;

import u4.d_2;

public final class AuthTokenInitCoroutine extends w4.g_2 implements p_2 {
    public final AuthActivity activity;

    public AuthTokenInitCoroutine(AuthActivity activity, d_2 continuation) {
        super(2, continuation);
        this.activity = activity;
    }

    @Override
    public final d_2 create(Object value, d_2 continuation) {
        return new AuthTokenInitCoroutine(this.activity, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object argument) {
        d_2 continuation = (d_2) argument;
        // Runs on a fresh copy, so this instance is never reused between calls.
        return ((AuthTokenInitCoroutine) create((a0_2) scope, continuation)).invokeSuspend(q4.g_2.a);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        a_2.Z(result);

        // The TokenManager for this activity is the coroutine's result.
        return TokenManager.Companion.getInstance(this.activity);
    }
}
