package app.serverlist;

import android.widget.Toast;

import androidx.lifecycle.LifecycleOwnerKt;

import app.remotelog.AuthResult;
import app.remotelog.AuthSuccess;
import app.remotelog.CancelledError;
import app.remotelog.Failure;
import com.google.android.material.materialswitch.MaterialSwitch;

import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import ru.podzamkom.android.R;

/**
 * Result of the prompt that the biometric switch starts. Success stores «on». An error or a cancel
 * puts the switch back off (its listener then stores «off») and shows the error text; a failed
 * attempt without an error code leaves the prompt open, so only its text is shown.
 */
public final class BiometricResultListener implements Function1<AuthResult, Unit> {
    public final ProfileFragment owner;
    public final MaterialSwitch biometricSwitch;

    public BiometricResultListener(ProfileFragment owner, MaterialSwitch biometricSwitch) {
        this.owner = owner;
        this.biometricSwitch = biometricSwitch;
    }

    @Override
    public final Unit invoke(AuthResult result) {
        if (result instanceof AuthSuccess) {
            BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(owner), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ProfileTask(1, null));
            return Unit.INSTANCE;
        }
        Failure failure = result instanceof Failure ? (Failure) result : null;
        if (failure == null || failure.code != null) {
            biometricSwitch.setChecked(false);
        }
        if (!(result instanceof CancelledError)) {
            CharSequence text = failure != null ? failure.message : owner.getString(R.string.profile_biometric_unavailable);
            Toast.makeText(owner.requireContext(), text, Toast.LENGTH_SHORT).show();
        }
        return Unit.INSTANCE;
    }
}
