package app.auth;

import m5.a0_2;

import org.amnezia.awg.activity.MainActivity;
import org.amnezia.awg.api.TokenManager;

import a.a_2;

import c5.p_2;

import u4.d_2;

public final class TokenInitCoroutine extends w4.g_2 implements p_2 {
    public final MainActivity activity;

    public TokenInitCoroutine(MainActivity mainActivity, d_2 continuation) {
        super(2, continuation);
        this.activity = mainActivity;
    }

    @Override
    public final d_2 create(Object value, d_2 continuation) {
        return new TokenInitCoroutine(this.activity, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object argument) {
        return ((TokenInitCoroutine) create((a0_2) scope, (d_2) argument)).invokeSuspend(q4.g_2.a);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        a_2.Z(result);
        // Same as the auth-screen variant but for MainActivity; the TokenManager is the result.
        return TokenManager.Companion.getInstance(this.activity);
    }
}
