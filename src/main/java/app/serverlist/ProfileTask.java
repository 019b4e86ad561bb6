package app.serverlist;

import androidx.datastore.preferences.core.PreferencesKt;

import app.remotelog.SendBooleanLambda;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import org.amnezia.awg.Application;

/**
 * Stores the biometric-lock setting for the profile's switch. Code 2 (switch turned off) runs
 * disableBiometricLock, which stores false; any other code (a successful prompt) stores true.
 */
public final class ProfileTask extends SuspendLambda implements Function2<Object, Object, Object> {
    public final int code;
    public int label;

    public ProfileTask(int code, Continuation completion) {
        super(2, completion);
        this.code = code;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new ProfileTask(this.code, completion);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((ProfileTask) create(scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        if (this.label == 0) {
            this.label = 1;
            Object stored = this.code == 2
                    ? DisableBiometricLockKt.disableBiometricLock(this)
                    : PreferencesKt.edit(Application.getDataStore(), new SendBooleanLambda(true, null), this);
            if (stored == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                return stored;
            }
        }
        return Unit.INSTANCE;
    }
}
