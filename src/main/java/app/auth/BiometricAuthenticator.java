/*
 * Shows an unlock prompt that accepts biometrics or the device credential when the device can
 * authenticate, and otherwise passes UnavailableError to the given callback. The title comes from
 * a string resource and must be non-empty. The prompt's own results arrive through the callback
 * the BiometricPrompt host was built with.
 */
package app.auth;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;

import app.remotelog.UnavailableError;

import kotlin.jvm.functions.Function1;

import ru.podzamkom.android.R;

public final class BiometricAuthenticator {
    public final int mode;

    public BiometricAuthenticator(int mode) {
        this.mode = mode;
    }

    public static void authenticate(Context context, BiometricPrompt host, Function1 callback) {
        String string = context.getString(R.string.unlock_app_title);
        if (TextUtils.isEmpty(string)) {
            throw new IllegalArgumentException("Title must be set and non-empty.");
        }
        // Weak biometrics combined with device credential; the same mask both builds the prompt
        // and asks whether authentication is possible.
        int authenticators = BiometricManager.Authenticators.BIOMETRIC_WEAK | BiometricManager.Authenticators.DEVICE_CREDENTIAL;
        // PromptInfo.Builder.build() checks that the combination is supported on this API level.
        boolean credentialAllowed = (authenticators & BiometricManager.Authenticators.DEVICE_CREDENTIAL) != 0;
        String negativeText = null;
        // With device credential in the mask and negativeText null, neither check throws, so the
        // prompt is built without a negative button.
        if (TextUtils.isEmpty(negativeText) && !credentialAllowed) {
            throw new IllegalArgumentException("Negative text must be set and non-empty.");
        } else if (!TextUtils.isEmpty(negativeText) && credentialAllowed) {
            throw new IllegalArgumentException("Negative text must not be set if device credential authentication is allowed.");
        } else {
            BiometricPrompt.PromptInfo prompt = new BiometricPrompt.PromptInfo.Builder().setTitle(string).setAllowedAuthenticators(authenticators).build();
            // Any status other than BIOMETRIC_SUCCESS leads to the callback below instead of a
            // prompt.
            int status = BiometricManager.from(context).canAuthenticate(authenticators);
            if (status == BiometricManager.BIOMETRIC_SUCCESS) {
                // The prompt reports through the callback the host was built with.
                host.authenticate(prompt);
                return;
            }
            // Only a nonzero status reaches here.
            callback.invoke(UnavailableError.INSTANCE);
        }
    }
}
