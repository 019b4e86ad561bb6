package app.remotelog;

import android.net.Network;

public abstract class NonVpnNetworkState {
    /**
     * Writers of network and state hold this lock, while volatile lets readers skip it.
     */
    public static final Object lock = new Object();
    public static volatile m5.q_2 state = m5.c0_2.a();
    public static volatile boolean active;
    public static volatile Network network;
}
