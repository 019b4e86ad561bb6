// Stand-in for the absent tunnel library: why a config text was refused.
package org.amnezia.awg.config;

public enum ConfigErrorReason {
    INVALID_KEY,
    INVALID_NUMBER,
    INVALID_VALUE,
    MISSING_ATTRIBUTE,
    MISSING_SECTION,
    SYNTAX_ERROR,
    UNKNOWN_ATTRIBUTE,
    UNKNOWN_SECTION,
}
