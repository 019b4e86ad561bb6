/*
 * AuthResult for a failed authentication, with an optional numeric error code and a required
 * message. Equality and hashing use both fields, so two failures with equal code and equal message
 * compare equal.
 */
package app.remotelog;

import kotlin.jvm.internal.Intrinsics;

public final class Failure extends AuthResult {
    /**
     * Null when the failure has no platform error code, as for an unrecognised biometric.
     */
    public final Integer code;
    public final CharSequence message;

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Failure)) {
            return false;
        }
        Failure other = (Failure) obj;
        if (!Intrinsics.areEqual(this.code, other.code)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.message, other.message)) {
            return false;
        }
        return true;
    }

    @Override
    public final String toString() {
        return "Failure(code=" + this.code + ", message=" + ((Object) this.message) + ")";
    }

    public Failure(Integer code, CharSequence charSequence) {
        super();
        Intrinsics.checkNotNullParameter(charSequence, "message");
        this.code = code;
        this.message = charSequence;
    }

    @Override
    public final int hashCode() {
        // A null code hashes as 0, so Failure(null, "x") hashes to exactly "x".hashCode().
        int iHashCode = this.code == null ? 0 : this.code.hashCode();
        return this.message.hashCode() + (iHashCode * 31);
    }
}
