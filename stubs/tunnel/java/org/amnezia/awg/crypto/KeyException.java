// Stand-in for the absent tunnel library: a key that could not be read in its format.
package org.amnezia.awg.crypto;

public final class KeyException extends Exception {
    public final KeyFormat format;
    public final KeyError error;

    public KeyException(KeyFormat format, KeyError error) {
        super(format + " key with bad " + error);
        this.format = format;
        this.error = error;
    }
}
