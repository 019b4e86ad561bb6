// Stand-in for the absent tunnel library: what a tunnel backend does for the app.
package org.amnezia.awg.backend;

import org.amnezia.awg.config.Config;

public interface Backend {
    /** Moves the tunnel to the state; a null config keeps the last one. Returns the new state. */
    Tunnel.State setState(Tunnel.State state, Tunnel tunnel, Config config) throws Exception;

    Tunnel.State getState(Tunnel tunnel);

    /** Epoch seconds of the last handshake with the tunnel's peer, 0 when there is none. */
    long getLastHandshake(Tunnel tunnel);

    TransferStats status(Tunnel tunnel);

    /** Takes every tunnel down. */
    void stop();
}
