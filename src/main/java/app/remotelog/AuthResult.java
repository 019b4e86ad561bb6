package app.remotelog;

/**
 * Outcome of a biometric prompt: AuthSuccess, Failure, CancelledError or UnavailableError.
 */
public abstract class AuthResult {
}
