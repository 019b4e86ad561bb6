/*
 * Runnable that shows version information on a ServerListFragment, passing it either the
 * VersionInfo or null depending on showUpdate.
 */
package app.serverlist;

import org.amnezia.awg.api.VersionInfo;

/**
 * The fragment state is checked only when run executes. A runnable can run after the fragment has
 * been removed, which is why isAdded is checked at that point rather than when the runnable is
 * created.
 */
public final class VersionUpdateRunnable implements Runnable {
    public final ServerListFragment owner;
    public final boolean showUpdate;
    public final VersionInfo versionInfo;

    public VersionUpdateRunnable(ServerListFragment owner, boolean showUpdate, VersionInfo versionInfo) {
        this.owner = owner;
        this.showUpdate = showUpdate;
        this.versionInfo = versionInfo;
    }

    @Override
    public final void run() {
        // Does nothing unless owner.isAdded() returns true. When showUpdate is false, null is passed
        // instead.
        if (owner.isAdded()) {
            VersionInfo vi = showUpdate ? versionInfo : null;
            owner.showUpdateInfo(vi);
        }
    }
}
