package app.auth;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import app.serverlist.LoginFragment;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Dispatchers;

import org.amnezia.awg.activity.AuthActivity;
import org.amnezia.awg.api.TokenManager;

import ru.podzamkom.android.R;

/**
 * The start screen's step: reads the stored session off the main thread, then opens the main
 * screen, or shows the login screen in the auth container. After a configuration change the
 * restored login screen stays and no second one is added.
 */
public final class AuthStartupTask extends SuspendLambda implements Function2<Object, Object, Object> {
    public final AuthActivity activity;
    public final View progress;
    public final View container;
    public final Bundle savedState;
    public int label;

    public AuthStartupTask(AuthActivity activity, View progress, View container, Bundle savedState, Continuation continuation) {
        super(2, continuation);
        this.activity = activity;
        this.progress = progress;
        this.container = container;
        this.savedState = savedState;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new AuthStartupTask(this.activity, this.progress, this.container, this.savedState, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object argument) {
        return ((AuthStartupTask) create((CoroutineScope) scope, (Continuation) argument)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        switch (this.label) {
            case 0:
                ResultKt.throwOnFailure(result);
                this.progress.setVisibility(View.VISIBLE);
                this.label = 1;
                result = BuildersKt.withContext(Dispatchers.getIO(), new AuthTokenInitCoroutine(this.activity, null), this);
                if (result == suspended) {
                    return suspended;
                }
            case 1:
                ResultKt.throwOnFailure(result);
                this.label = 2;
                result = BuildersKt.withContext(Dispatchers.getIO(), new TokenFetchCoroutine((TokenManager) result, null), this);
                if (result == suspended) {
                    return suspended;
                }
            case 2:
                ResultKt.throwOnFailure(result);
                break;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        // A stored token means a session: straight on to the main screen.
        if (result != null) {
            this.activity.goToMain();
            return Unit.INSTANCE;
        }
        this.progress.setVisibility(View.GONE);
        this.container.setVisibility(View.VISIBLE);
        FragmentManager fragmentManager = this.activity.getSupportFragmentManager();
        if (this.savedState == null || fragmentManager.findFragmentById(R.id.auth_container) == null) {
            fragmentManager.beginTransaction().replace(R.id.auth_container, new LoginFragment()).commit();
        }
        return Unit.INSTANCE;
    }
}
