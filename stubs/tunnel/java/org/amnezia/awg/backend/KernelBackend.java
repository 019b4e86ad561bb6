// Stand-in for the absent tunnel library's kernel backend: it needs a rooted device with the kernel module, which this host lacks, so it is never made.
package org.amnezia.awg.backend;

import android.content.Context;

import org.amnezia.awg.config.Config;
import org.amnezia.awg.util.RootShell;
import org.amnezia.awg.util.ToolsInstaller;

public final class KernelBackend implements Backend {
    private boolean supported;

    public KernelBackend(Context context, RootShell rootShell, ToolsInstaller toolsInstaller) throws TunnelFormattedException {
        throw new TunnelFormattedException(TunnelErrorCode.UNKNOWN_KERNEL_MODULE_NAME);
    }

    public boolean getSupported() {
        return supported;
    }

    public void setSupported(boolean supported) {
        this.supported = supported;
    }

    @Override
    public Tunnel.State setState(Tunnel.State state, Tunnel tunnel, Config config) {
        throw unavailable();
    }

    @Override
    public Tunnel.State getState(Tunnel tunnel) {
        throw unavailable();
    }

    @Override
    public long getLastHandshake(Tunnel tunnel) {
        throw unavailable();
    }

    @Override
    public TransferStats status(Tunnel tunnel) {
        throw unavailable();
    }

    @Override
    public void stop() {
        throw unavailable();
    }

    private static IllegalStateException unavailable() {
        return new IllegalStateException("no kernel module");
    }
}
