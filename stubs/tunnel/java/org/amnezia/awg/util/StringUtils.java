// Stand-in for the absent tunnel library: the text helpers that its error messages use.
package org.amnezia.awg.util;

import org.amnezia.awg.config.BadConfigException;

public final class StringUtils {
    private StringUtils() {
    }

    /** The name of a BadConfigException section. */
    public static String nameOf(int section) {
        switch (section) {
            case BadConfigException.SECTION_INTERFACE:
                return "Interface";
            case BadConfigException.SECTION_PEER:
                return "Peer";
            default:
                return "Config";
        }
    }

    public static String concat(String first, String second) {
        return first + second;
    }

    public static String append(String text, String tail) {
        return text + tail;
    }
}
