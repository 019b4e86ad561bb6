package app.remotelog;

/**
 * The prompt accepted the user; holds the prompt's crypto object, which may be null.
 */
public final class AuthSuccess extends AuthResult {
    public final Object cryptoObject;

    public AuthSuccess(Object cryptoObject) {
        this.cryptoObject = cryptoObject;
    }
}
