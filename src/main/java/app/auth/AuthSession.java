package app.auth;

import y0.b_2;

/**
 * Passes the authenticator to the superclass unchanged.
 */
public final class AuthSession extends b_2 {
    public AuthSession(BiometricAuthenticator biometricAuthenticator) {
        super(biometricAuthenticator);
    }
}
