// Stand-in for the absent tunnel library: a tunnel's traffic counters, per peer of its config.
package org.amnezia.awg.backend;

import java.util.Collections;
import java.util.Map;

import org.amnezia.awg.config.Peer;

public final class TransferStats {
    public static final class PeerTraffic {
        public final long rx;
        public final long tx;
        public final long lastHandshakeMs;

        PeerTraffic(long rx, long tx, long lastHandshakeMs) {
            this.rx = rx;
            this.tx = tx;
            this.lastHandshakeMs = lastHandshakeMs;
        }
    }

    public final Map<Peer, PeerTraffic> peers;

    TransferStats(Map<Peer, PeerTraffic> peers) {
        this.peers = Collections.unmodifiableMap(peers);
    }

    public long totalRx() {
        long sum = 0;
        for (PeerTraffic traffic : peers.values()) sum += traffic.rx;
        return sum;
    }

    public long totalTx() {
        long sum = 0;
        for (PeerTraffic traffic : peers.values()) sum += traffic.tx;
        return sum;
    }
}
