package app.remotelog;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ResultContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    public final Watchdog watchdog;

    public ResultContinuation(Watchdog watchdog, ContinuationImpl continuation) {
        super(continuation);
        this.watchdog = watchdog;
    }

    @Override
    public final Object invokeSuspend(Object p1) {
        this.result = p1;
        // The high bit of label marks a resumed call before re-entering findUpPeer.
        this.label |= 0x80000000;
        return this.watchdog.findUpPeer(this);
    }
}
