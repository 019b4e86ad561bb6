package app.serverlist;

import org.amnezia.awg.api.ServerInfo;

/**
 * Holds the state of disconnectServer across suspension. server keeps the target between resumes.
 */
public final class ServerConnectContinuation extends w4.c_2 {
    public ServerInfo server;
    public Object result;
    public int label;
    public final ServerListFragment fragment;

    public ServerConnectContinuation(ServerListFragment serverListFragment, w4.c_2 continuation) {
        super(continuation);
        this.fragment = serverListFragment;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return ServerListFragment.disconnectServer(this.fragment, null, this);
    }
}
