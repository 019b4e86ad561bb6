/*
 * Singleton AuthResult for missing or unavailable biometric hardware, enrolment or device
 * credential.
 */
package app.remotelog;

public final class UnavailableError extends AuthResult {
    public static final UnavailableError INSTANCE = new UnavailableError();
}
