// Stand-in for the absent tunnel library: a config text refused by Config.parse, with where and why.
package org.amnezia.awg.config;

public final class BadConfigException extends RuntimeException {
    public static final int SECTION_CONFIG = 0;
    public static final int SECTION_INTERFACE = 1;
    public static final int SECTION_PEER = 2;

    public final int section;
    /** 1 is the section's top level; 2 and up name an attribute, in the order of Config's attribute list. */
    public final int location;
    public final ConfigErrorReason reason;
    public final String text;

    public BadConfigException(int section, int location, ConfigErrorReason reason, String text, Throwable cause) {
        super(reason + " in section " + section + " at " + location + ": " + text, cause);
        this.section = section;
        this.location = location;
        this.reason = reason;
        this.text = text;
    }
}
