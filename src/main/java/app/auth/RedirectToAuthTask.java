package app.auth;

import android.content.Intent;

import app.serverlist.CalculatorPickerActivity;
import app.serverlist.CalculatorPickerActivityKt;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Dispatchers;

import org.amnezia.awg.activity.MainActivity;

/**
 * Logout from the main screen, in the same steps as the profile tab's: the session is cleared off
 * the main thread, then the logged-in screens close behind the screen that leads back to sign-in.
 */
public final class RedirectToAuthTask extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivity activity;
    public int label;

    public RedirectToAuthTask(MainActivity activity, Continuation continuation) {
        super(2, continuation);
        this.activity = activity;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new RedirectToAuthTask(this.activity, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object argument) {
        return ((RedirectToAuthTask) create((CoroutineScope) scope, (Continuation) argument)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        switch (this.label) {
            case 0:
                ResultKt.throwOnFailure(result);
                this.label = 1;
                result = BuildersKt.withContext(Dispatchers.getIO(), new TokenClearCoroutine(this.activity, null), this);
                if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                    return result;
                }
                break;
            case 1:
                ResultKt.throwOnFailure(result);
                break;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        CalculatorPickerActivityKt.reEnableCalculatorIfProtectionConfigured();
        this.activity.startActivity(new Intent(this.activity, CalculatorPickerActivity.class));
        this.activity.finishAffinity();
        return Unit.INSTANCE;
    }
}
