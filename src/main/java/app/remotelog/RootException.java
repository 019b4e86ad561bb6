package app.remotelog;

// Root failure with its error type and extra arguments.
public final class RootException extends Exception {
    public final RootError errorType;
    public final Object[] args;

    /**
     * args is kept as given, so later changes to the caller's array show through.
     */
    public RootException(RootError errorType, Object... args) {
        this.errorType = errorType;
        this.args = args;
    }
}
