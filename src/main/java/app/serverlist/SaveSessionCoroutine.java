/*
 * Suspend block that stores the token and the username from a login response through TokenManager.
 * It returns whether both saves succeeded. It has no suspension points and runs in one
 * invokeSuspend call, and create builds a new instance with the same manager and response.
 */
package app.serverlist;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import org.amnezia.awg.api.LoginResponse;
import org.amnezia.awg.api.TokenManager;

public final class SaveSessionCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final TokenManager tokenManager;
    public final LoginResponse loginResp;

    public SaveSessionCoroutine(TokenManager tokenManager, LoginResponse loginResponse, Continuation completion) {
        super(2, completion);
        this.tokenManager = tokenManager;
        this.loginResp = loginResponse;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new SaveSessionCoroutine(this.tokenManager, this.loginResp, completion);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((SaveSessionCoroutine) create(scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        // && short-circuits, so when saveToken returns false the username is not saved and the
        // result is false. The boolean is boxed to a Boolean as the coroutine's return value. If
        // getUser returns null, this line throws a NullPointerException.
        return this.tokenManager.saveToken(this.loginResp.getToken()) && this.tokenManager.saveUsername(this.loginResp.getUser().getUsername());
    }
}
