// Stand-in for the absent tunnel library's root shell: this host gives no root, so start() always fails.
package org.amnezia.awg.util;

import android.content.Context;

import app.remotelog.RootError;
import app.remotelog.RootException;

public final class RootShell {
    public RootShell(Context context) {
    }

    public void start() throws RootException {
        throw new RootException(RootError.NO_ROOT_ACCESS);
    }
}
