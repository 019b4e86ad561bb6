// Stand-in for the absent tunnel library's installer of the kernel backend's tools: only the kernel backend uses them, and it is never made here.
package org.amnezia.awg.util;

import android.content.Context;

public final class ToolsInstaller {
    public ToolsInstaller(Context context) {
    }
}
