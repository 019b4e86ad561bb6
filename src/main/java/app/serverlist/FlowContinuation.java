package app.serverlist;

import java.util.Iterator;

/**
 * Holds the state of bringDownPzInterfaces while it walks the interfaces. The sign bit on label
 * marks a resume.
 */
public final class FlowContinuation extends w4.c_2 {
    public w6.n0_2 backend;
    public Iterator iterator;
    public w6.h peer;
    public Object result;
    public int label;
    public final ServerListFragment fragment;

    public FlowContinuation(ServerListFragment serverListFragment, w4.c_2 continuation) {
        super(continuation);
        this.fragment = serverListFragment;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.fragment.bringDownPzInterfaces(this);
    }
}
