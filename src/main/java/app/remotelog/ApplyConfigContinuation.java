/*
 * Saves the locals of Watchdog.awaitHandshake (config, backend and three timeouts) and its label
 * step across a suspension, then re-enters that method when resumed.
 */
package app.remotelog;

import app.tunnel.PeerStats;
import org.amnezia.awg.backend.Backend;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ApplyConfigContinuation extends ContinuationImpl {
    public PeerStats config;
    public Backend tunnel;
    public long timeoutA;
    public long timeoutB;
    public long timeoutC;
    public Object result;
    public int label;
    public final Watchdog owner;

    public ApplyConfigContinuation(Watchdog watchdog, ContinuationImpl baseContinuation) {
        super(baseContinuation);
        this.owner = watchdog;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The sign bit flags a resume under the Kotlin suspend convention, so the re-entered
        // method reuses this frame.
        this.label |= Integer.MIN_VALUE;

        return this.owner.awaitHandshake(null, 0L, this);
    }
}
