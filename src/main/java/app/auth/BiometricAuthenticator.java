package app.auth;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import i1.b0_2;
import i1.j0_2;

import p.s_2;
import p.x_2;

import ru.podzamkom.android.R;

/**
 * Shows the unlock prompt through the androidx biometric fragment, accepting weak biometrics or
 * the device credential.
 */
public final class BiometricAuthenticator {
    public final int mode;

    public BiometricAuthenticator(int mode) {
        this.mode = mode;
    }

    /**
     * Starts the prompt only when the check returns status 0. Any other status goes straight to
     * the callback.
     */
    public static void authenticate(Context context, b0_2 host, c5.l_2 callback) {
        String string = context.getString(R.string.unlock_app_title);
        // The title comes from resources, so an empty string fails fast here.
        if (TextUtils.isEmpty(string)) {
            throw new IllegalArgumentException("Title must be set and non-empty.");
        }
        // 33023 = BIOMETRIC_WEAK | DEVICE_CREDENTIAL
        if (!e2.y_2.b0(33023)) {
            throw new IllegalArgumentException("Authenticator combination is unsupported on API " + Build.VERSION.SDK_INT + ": BIOMETRIC_WEAK | DEVICE_CREDENTIAL");
        }
        boolean credentialAllowed = e2.y_2.X(33023);
        String negativeText = (String) null;
        // negativeText is always null here, so this throws unless device credential is allowed.
        if (TextUtils.isEmpty(negativeText) && !credentialAllowed) {
            throw new IllegalArgumentException("Negative text must be set and non-empty.");
        } else if (!TextUtils.isEmpty(negativeText) && credentialAllowed) {
            throw new IllegalArgumentException("Negative text must not be set if device credential authentication is allowed.");
        } else {
            s_2 prompt = new s_2(string, 0);
            int status = new n2.m_2(new e1.n_2(context, 2)).t(33023);
            String tag = "BiometricPromptCompat";
            if (status == 0) {
                j0_2 fragmentManager = host.b;
                if (fragmentManager == null) {
                    Log.e(tag, "Unable to start authentication. Client fragment manager was null.");
                    return;
                } else if (fragmentManager.N()) {
                    Log.e(tag, "Unable to start authentication. Called after onSaveInstanceState().");
                    return;
                } else {
                    j0_2 manager = host.b;
                    // Reuses the fragment under this tag so repeated calls never add a second one.
                    p.o_2 fragment = (p.o_2) manager.C("androidx.biometric.BiometricFragment");
                    if (fragment == null) {
                        fragment = new p.o_2();
                        i1.a_2 transaction = new i1.a_2(manager);
                        transaction.e(0, fragment, "androidx.biometric.BiometricFragment", 1);
                        transaction.d(true);
                        // Runs the pending transaction at once, so the new fragment is attached
                        // before it is used below.
                        manager.y(true);
                        manager.D();
                    }
                    g.j_2 activity = fragment.h();
                    if (activity == null) {
                        Log.e("BiometricFragment", "Not launching prompt. Client activity was null.");
                        return;
                    }
                    x_2 state = fragment.X;
                    state.f = prompt;
                    state.g = null;
                    // k is reset in both branches so a reused fragment keeps no stale text.
                    if (fragment.V()) {
                        fragment.X.k = fragment.n(R.string.confirm_device_credential_password);
                    } else {
                        fragment.X.k = null;
                    }
                    if (fragment.V()) {
                        // If this second check fails, n is set and X() runs instead of the prompt.
                        if (new n2.m_2(new e1.n_2(activity, 2)).t(255) != 0) {
                            fragment.X.n = true;
                            fragment.X();
                            return;
                        }
                    }
                    // With p set, the prompt is shown after 600 ms rather than at once.
                    if (fragment.X.p) {
                        fragment.W.postDelayed(new p.n_2(fragment), 600);
                        return;
                    } else {
                        fragment.c0();
                        return;
                    }
                }
            }
            // Only a nonzero status reaches here. The early returns above never call back.
            callback.f(x6.c_2.a);
        }
    }
}
