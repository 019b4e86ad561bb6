// Stand-in for the absent tunnel library: one [Peer] section of a config.
package org.amnezia.awg.config;

import java.net.InetSocketAddress;

public final class Peer {
    String publicKey;
    InetSocketAddress endpoint;
    int persistentKeepalive;

    Peer() {
    }

    /** The peer's public key, in base64. */
    public String publicKey() {
        return publicKey;
    }

    /** host:port as written (unresolved), or null without an Endpoint. */
    public InetSocketAddress endpoint() {
        return endpoint;
    }

    /** Seconds, 0 when off or absent. */
    public int persistentKeepalive() {
        return persistentKeepalive;
    }
}
