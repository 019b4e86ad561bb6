/*
 * Delivers a network-type change to the owner's callbacks as a Runnable. Kind 0 reports the pair
 * (event, NONE); any other kind reports (owner.networkType, event).
 */
package app.remotelog;

public final class ReportEventRunnable implements Runnable {
    public final int kind;
    public final NetworkStateBinder owner;
    public final NetworkType event;

    public ReportEventRunnable(NetworkStateBinder networkStateBinder, NetworkType networkType, int i) {
        this.kind = i;
        this.owner = networkStateBinder;
        this.event = networkType;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.owner.callbacks.invoke(this.event, NetworkType.NONE);
                return;
            default:
                // owner.networkType is read when the runnable runs, not when it was built.
                this.owner.callbacks.invoke(this.owner.networkType, this.event);
        }
    }
}
