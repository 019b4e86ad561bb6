package app.serverlist;

import org.amnezia.awg.api.LoginResponse;
import org.amnezia.awg.api.TokenManager;

/**
 * Stores the token and username from a login response.
 */
public final class SaveSessionCoroutine extends w4.g_2 implements c5.p_2 {
    public final TokenManager tokenManager;
    public final LoginResponse loginResp;

    public SaveSessionCoroutine(TokenManager tokenManager, LoginResponse loginResponse, u4.d_2 completion) {
        super(2, completion);
        this.tokenManager = tokenManager;
        this.loginResp = loginResponse;
    }

    @Override
    public final u4.d_2 create(Object value, u4.d_2 completion) {
        return new SaveSessionCoroutine(this.tokenManager, this.loginResp, completion);
    }

    @Override
    public final Object invoke(Object p1, Object continuation) {
        return ((SaveSessionCoroutine) create((m5.a0_2) p1, (u4.d_2) continuation)).invokeSuspend(q4.g_2.a);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        a.a_2.Z(result);
        // && short-circuits: if saving the token fails, the username is not saved and the result
        // is false.
        return this.tokenManager.saveToken(this.loginResp.getToken()) && this.tokenManager.saveUsername(this.loginResp.getUser().getUsername());
    }
}
