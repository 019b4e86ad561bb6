/*
 * Turns androidx BiometricPrompt callbacks into AuthResult values and hands each one to
 * resultCallback. Error codes are sorted into UnavailableError, CancelledError or a Failure whose
 * text getErrorCode builds. A biometric that is read but not recognised yields a Failure without a
 * code, and success wraps the prompt's CryptoObject in AuthSuccess. Both text functions receive
 * string resource ids and return the message to show.
 */
package app.remotelog;

import android.util.Log;

import androidx.biometric.BiometricPrompt;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import ru.podzamkom.android.R;

public final class BiometricAuthCallback extends BiometricPrompt.AuthenticationCallback {
    /**
     * Receives the result of every callback method, one call each.
     */
    public final Function1 resultCallback;
    public final Function2 getErrorCode;
    public final Function1 getErrorMessage;

    public BiometricAuthCallback(Function1 resultCallback, Function2 getErrorCode, Function1 getErrorMessage) {
        super();
        this.resultCallback = resultCallback;
        this.getErrorCode = getErrorCode;
        this.getErrorMessage = getErrorMessage;
    }

    @Override
    public final void onAuthenticationError(int errorCode, CharSequence errString) {
        AuthResult authResult;
        Intrinsics.checkNotNullParameter(errString, "errString");
        Log.d("ExampleVpn/BiometricAuthenticator", "BiometricAuthentication error: errorCode=" + errorCode + ", msg=" + ((Object) errString));
        // Hardware unavailable or not present, no enrolled biometrics and no device credential all
        // map to UnavailableError; system, user and negative-button cancels map to CancelledError;
        // any other code, for example a lockout, becomes a Failure that keeps the code.
        if (errorCode != BiometricPrompt.ERROR_HW_UNAVAILABLE) {
            if (errorCode != BiometricPrompt.ERROR_CANCELED) {
                if (errorCode != BiometricPrompt.ERROR_USER_CANCELED && errorCode != BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                    if (errorCode != BiometricPrompt.ERROR_NO_BIOMETRICS && errorCode != BiometricPrompt.ERROR_HW_NOT_PRESENT && errorCode != BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL) {
                        Integer code = Integer.valueOf(errorCode);
                        Integer reasonRes = Integer.valueOf(R.string.biometric_auth_error_reason);
                        // getErrorCode formats the reason resource with the platform's errString,
                        // so the shown message includes the system wording.
                        authResult = new Failure(code, (CharSequence) this.getErrorCode.invoke(reasonRes, errString));
                    } else {
                        authResult = UnavailableError.INSTANCE;
                    }
                } else {
                    authResult = CancelledError.INSTANCE;
                }
            } else {
                authResult = CancelledError.INSTANCE;
            }
        } else {
            authResult = UnavailableError.INSTANCE;
        }
        this.resultCallback.invoke(authResult);
    }

    @Override
    public final void onAuthenticationFailed() {
        // Fires when a biometric is read but not recognised, so there is no platform error code
        // and code stays null.
        this.resultCallback.invoke(new Failure(null, (CharSequence) this.getErrorMessage.invoke(Integer.valueOf(R.string.biometric_auth_error))));
    }

    @Override
    public final void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        Intrinsics.checkNotNullParameter(result, "result");
        // The CryptoObject is null when authentication was not bound to a crypto operation.
        this.resultCallback.invoke(new AuthSuccess(result.getCryptoObject()));
    }
}
