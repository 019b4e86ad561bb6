package app.auth;

import m5.a0_2;

import org.amnezia.awg.activity.MainActivity;
import org.amnezia.awg.api.TokenManager;

import a.a_2;

import c5.p_2;

import u4.d_2;

public final class TokenClearCoroutine extends w4.g_2 implements p_2 {
    public final MainActivity activity;

    public TokenClearCoroutine(MainActivity mainActivity, d_2 continuation) {
        super(2, continuation);
        this.activity = mainActivity;
    }

    @Override
    public final d_2 create(Object value, d_2 continuation) {
        return new TokenClearCoroutine(this.activity, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object argument) {
        d_2 continuation = (d_2) argument;
        ((TokenClearCoroutine) create((a0_2) scope, continuation)).invokeSuspend(q4.g_2.a);
        return q4.g_2.a;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        a_2.Z(result);

        // Clears the stored token on the activity's TokenManager and finishes in one step.
        TokenManager.Companion.getInstance(this.activity).clearToken();
        return q4.g_2.a;
    }
}
