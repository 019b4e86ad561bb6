/*
 * Reacts to a profile switch being toggled. Turning it on starts a biometric or device-credential
 * prompt, and turning it off launches a task in the fragment's view lifecycle scope. For the on
 * case, availability is checked first with the androidx BiometricManager. Only when authentication
 * is possible does it build a BiometricResultListener and a BiometricAuthCallback and hand a
 * BiometricPrompt to BiometricAuthenticator.authenticate. Every branch calls requireContext or
 * getViewLifecycleOwner on the owner, so the fragment must be attached and have a view.
 */
package app.serverlist;

import android.content.Context;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwnerKt;

import java.util.concurrent.Executor;

import app.auth.BiometricAuthenticator;
import app.remotelog.BiometricAuthCallback;
import app.service.MultiLambda;
import com.google.android.material.materialswitch.MaterialSwitch;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import ru.podzamkom.android.R;

public final class BiometricSwitchListener implements CompoundButton.OnCheckedChangeListener {

    public final ProfileFragment owner;
    public final MaterialSwitch biometricSwitch;

    public BiometricSwitchListener(ProfileFragment owner, MaterialSwitch biometricSwitch) {
        this.owner = owner;
        this.biometricSwitch = biometricSwitch;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        ProfileFragment owner = this.owner;
        if (isChecked) {
            // The allowed set is weak biometrics or the device PIN, pattern or password, so a
            // device with only a screen lock still counts as available.
            int status = BiometricManager.from(owner.requireContext()).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
            MaterialSwitch biometricSwitch = this.biometricSwitch;
            // Any result but BIOMETRIC_SUCCESS means authentication is not available. The switch is reset to off
            // so it never shows as enabled without a usable authenticator.
            if (status != BiometricManager.BIOMETRIC_SUCCESS) {
                // If this listener is registered on this same switch, setChecked(false) fires
                // onCheckedChanged again with isChecked false, which takes the turn-off branch at
                // the end of the method.
                biometricSwitch.setChecked(false);
                Toast.makeText(owner.requireContext(), owner.getString(R.string.profile_biometric_unavailable), Toast.LENGTH_LONG).show();
                return;
            }
            // The same resultListener goes to both the callback and authenticate, so both report
            // to one owner and one switch.
            final BiometricResultListener resultListener = new BiometricResultListener(owner, biometricSwitch);
            Context context = owner.requireContext();

            MultiLambda errorText = new MultiLambda(6, context);
            // fallbackText turns a string resource id into text through the context captured just
            // above.
            Function1 fallbackText = resId -> context.getString((Integer) resId);
            BiometricAuthCallback authCallback = new BiometricAuthCallback(resultListener, errorText, fallbackText);
            Executor executor = ContextCompat.getMainExecutor(context);
            // The prompt runs in the fragment's child fragment manager and reports to authCallback
            // on the main thread.
            BiometricPrompt prompt = new BiometricPrompt(owner, executor, authCallback);
            BiometricAuthenticator.authenticate(context, prompt, resultListener);
            return;
        }
        // Turning the switch off needs no authentication. The task runs in the view lifecycle
        // scope, so it is cancelled when the fragment's view is destroyed.
        ProfileTask coroutine = new ProfileTask(2, null);
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(owner.getViewLifecycleOwner()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, coroutine);
    }
}
