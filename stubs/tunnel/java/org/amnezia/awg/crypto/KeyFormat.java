// Stand-in for the absent tunnel library: the text forms a key can be written in.
package org.amnezia.awg.crypto;

public enum KeyFormat {
    BASE64,
    BINARY,
    HEX,
}
