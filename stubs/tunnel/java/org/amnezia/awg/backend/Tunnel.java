// Stand-in for the absent tunnel library: a tunnel as a backend sees it; the app's tunnel class implements it.
package org.amnezia.awg.backend;

public interface Tunnel {
    enum State { DOWN, TOGGLE, UP }

    String getName();

    /** Called by the backend after it has moved the tunnel to a new state. */
    void onStateChange(State newState);
}
