/*
 * Singleton AuthResult for a prompt dismissed by the system, by the user or by the negative
 * button.
 */
package app.remotelog;

public final class CancelledError extends AuthResult {
    public static final CancelledError INSTANCE = new CancelledError();
}
