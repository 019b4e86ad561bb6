// Stand-in for the absent tunnel library: what is wrong with a key.
package org.amnezia.awg.crypto;

public enum KeyError {
    CONTENTS,
    LENGTH,
}
