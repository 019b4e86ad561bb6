package app.auth;

/**
 * Keeps the main screen's authenticator for the session.
 */
public final class AuthSession {
    public final BiometricAuthenticator authenticator;

    public AuthSession(BiometricAuthenticator biometricAuthenticator) {
        this.authenticator = biometricAuthenticator;
    }
}
