// Stand-in for the absent tunnel library: a backend failure, with the arguments of its message.
package org.amnezia.awg.backend;

import java.util.Arrays;

public final class TunnelFormattedException extends Exception {
    public final TunnelErrorCode errorCode;
    public final Object[] formatArgs;

    public TunnelFormattedException(TunnelErrorCode errorCode, Object... formatArgs) {
        super(errorCode + (formatArgs.length == 0 ? "" : " " + Arrays.toString(formatArgs)));
        this.errorCode = errorCode;
        this.formatArgs = formatArgs;
    }
}
