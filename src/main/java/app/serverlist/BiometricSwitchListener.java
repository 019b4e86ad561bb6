package app.serverlist;

import android.content.Context;
import android.widget.CompoundButton;
import android.widget.Toast;

import app.auth.BiometricAuthenticator;
import app.remotelog.BiometricAuthCallback;
import com.google.android.material.materialswitch.MaterialSwitch;

import ru.podzamkom.android.R;

/**
 * Turning the switch on requires biometric authentication first. Turning it off starts ProfileTask
 * with no prompt.
 */
public final class BiometricSwitchListener implements CompoundButton.OnCheckedChangeListener {

    public final ProfileFragment owner;
    public final MaterialSwitch biometricSwitch;

    public BiometricSwitchListener(ProfileFragment owner, MaterialSwitch biometricSwitch) {
        this.owner = owner;
        this.biometricSwitch = biometricSwitch;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        p.x_2 xVar = null;
        ProfileFragment owner = this.owner;
        if (isChecked) {
            e1.n_2 strongOnly = new e1.n_2(owner.M(), 2);
            // 33023 = strong biometric or device credential
            int it = new n2.m_2(strongOnly).t(33023);
            MaterialSwitch biometricSwitch = this.biometricSwitch;
            // A non-zero result means authentication is not available. The switch is reset to off
            // so it never shows as enabled without a usable authenticator.
            if (it != 0) {
                biometricSwitch.setChecked(false);
                Toast.makeText(owner.M(), owner.n(R.string.profile_biometric_unavailable), 1).show();
                return;
            }
            // The result listener gets the switch so it can update it after the prompt.
            final BiometricResultListener resultListener = new BiometricResultListener(owner, biometricSwitch);
            Context contextM = owner.M();

            k5.t_2 errorText = new k5.t_2(6, contextM);
            k5.f_2 fallbackText = new k5.f_2(4, contextM);
            BiometricAuthCallback authCallback = new BiometricAuthCallback(resultListener, errorText, fallbackText);
            n.a_2 executor = new n.a_2(3);
            i1.b0_2 prompt = new i1.b0_2();
            g.j_2 activity = owner.h();
            i1.j0_2 fragmentManager = owner.i();
            // With no activity, no callback holder is created, and the executor and callback are
            // not attached.
            if (activity != null) {
                xVar = (p.x_2) new n2.m_2(activity).E(p.x_2.class);
            }
            if (xVar != null) {
                owner.N.a(new p.t_2(xVar));
            }
            prompt.b = fragmentManager;
            if (xVar != null) {
                xVar.d = executor;
                xVar.e = authCallback;
            }
            BiometricAuthenticator.authenticate(contextM, prompt, resultListener);
            return;
        }
        // Turning the switch off needs no authentication. ProfileTask is launched with code 2.
        ProfileTask coroutine = new ProfileTask(2, null);
        m5.c0_2.m(androidx.lifecycle.r0_2.e(owner.p()), null, coroutine, 3);
    }
}
