package app.serverlist;

/**
 * Holds the suspended state of waitForHandshake between resumes. Setting the sign bit on label
 * marks the call as a resume of this frame.
 */
public final class ConnectRetryContinuation extends w4.c_2 {
    public w6.h peer;
    public q6.b_2 tunnel;
    public long timeoutMs;
    public long startedAt;
    public Object result;
    public int label;
    public final ServerListFragment fragment;

    public ConnectRetryContinuation(ServerListFragment serverListFragment, w4.c_2 continuation) {
        super(continuation);
        this.fragment = serverListFragment;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.fragment.waitForHandshake(null, 0L, this);
    }
}
