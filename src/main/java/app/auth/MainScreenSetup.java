package app.auth;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import app.serverlist.BiometricChecker;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.CompletableDeferredKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;

import org.amnezia.awg.activity.AuthActivity;
import org.amnezia.awg.activity.MainActivity;
import org.amnezia.awg.api.TokenManager;

import ru.podzamkom.android.R;

/**
 * The main screen's step: the stored session is read off the main thread; without one (or with a
 * token that is no JWT) it is cleared and the sign-in screen shows again. With the biometric lock
 * on, the user unlocks first. Then the content replaces the progress and the tab restored from
 * active_tab_tag (else the servers tab) opens; the bottom navigation switches tabs.
 */
public final class MainScreenSetup extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivity activity;
    public final Bundle savedState;
    public final View progress;
    public final View content;
    public int label;

    public MainScreenSetup(MainActivity activity, Bundle savedState, View progress, View content, Continuation continuation) {
        super(2, continuation);
        this.activity = activity;
        this.savedState = savedState;
        this.progress = progress;
        this.content = content;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new MainScreenSetup(this.activity, this.savedState, this.progress, this.content, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object argument) {
        return ((MainScreenSetup) create((CoroutineScope) scope, (Continuation) argument)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        while (true) {
            ResultKt.throwOnFailure(result);
            switch (this.label) {
                case 0:
                    this.progress.setVisibility(View.VISIBLE);
                    this.label = 1;
                    result = BuildersKt.withContext(Dispatchers.getIO(), new TokenInitCoroutine(this.activity, null), this);
                    break;
                case 1:
                    this.label = 2;
                    result = BuildersKt.withContext(Dispatchers.getIO(), new TokenFetchCoroutine((TokenManager) result, null), this);
                    break;
                case 2:
                    String token = (String) result;
                    if (token != null && MainActivity.hasJwtExpiry(this.activity, token)) {
                        this.label = 4;
                        result = new BiometricChecker(this.activity).isEnabled(this);
                    } else {
                        this.label = 3;
                        result = BuildersKt.withContext(Dispatchers.getIO(), new TokenClearCoroutine(this.activity, null), this);
                    }
                    break;
                case 3:
                    this.activity.startActivity(new Intent(this.activity, AuthActivity.class));
                    this.activity.finish();
                    return Unit.INSTANCE;
                case 4:
                    this.label = 5;
                    result = Boolean.TRUE.equals(result) ? unlock() : Boolean.TRUE;
                    break;
                case 5:
                    // Cancelling the unlock closes the app instead of showing the content.
                    if (!Boolean.TRUE.equals(result)) {
                        this.activity.finish();
                        return Unit.INSTANCE;
                    }
                    showContent();
                    return Unit.INSTANCE;
                default:
                    throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
            }
            if (result == suspended) {
                return suspended;
            }
        }
    }

    /** Suspends until the unlock prompt ends; true when unlocked. */
    private Object unlock() {
        CompletableDeferred<Boolean> unlocked = CompletableDeferredKt.CompletableDeferred((Job) null);
        BiometricPrompt prompt = new BiometricPrompt(this.activity, ContextCompat.getMainExecutor(this.activity), new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult authenticationResult) {
                unlocked.complete(true);
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                unlocked.complete(false);
            }
        });
        // A device that can no longer authenticate has nothing to unlock with, so the user is let in.
        BiometricAuthenticator.authenticate(this.activity, prompt, authResult -> unlocked.complete(true));
        return unlocked.await(this);
    }

    private void showContent() {
        this.progress.setVisibility(View.GONE);
        this.content.setVisibility(View.VISIBLE);
        String tag = this.savedState != null ? this.savedState.getString("active_tab_tag", "tab_servers") : "tab_servers";
        BottomNavigationView navigation = this.activity.findViewById(R.id.bottom_nav);
        // Selected before the listener is set, so only the showTab call below opens the tab.
        navigation.setSelectedItemId(tag.equals("tab_invites") ? R.id.nav_invites : tag.equals("tab_profile") ? R.id.nav_profile : R.id.nav_servers);
        navigation.setOnItemSelectedListener(item -> {
            int id = item.getItemId();
            MainActivity.showTab(this.activity, id == R.id.nav_invites ? "tab_invites" : id == R.id.nav_profile ? "tab_profile" : "tab_servers");
            return true;
        });
        MainActivity.showTab(this.activity, tag);
    }
}
