// Stand-in for the absent tunnel library and the device: keeps each tunnel's state, config and statistics in memory and probes its peer over UDP; no VPN interface is made.
package org.amnezia.awg.backend;

import android.content.Context;
import android.net.VpnService;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.amnezia.awg.config.Config;
import org.amnezia.awg.config.Peer;

public final class UserspaceBackend implements Backend {
    /** Told when the system starts the VPN as always-on; nothing on this host does. */
    public interface AlwaysOnCallback {
        void alwaysOnTriggered();
    }

    public static AlwaysOnCallback alwaysOnCallback;

    private static final int ANSWER_WAIT_MS = 1500;
    private static final int RETRY_SECONDS = 5;
    private static final int DEFAULT_KEEPALIVE_SECONDS = 25;

    private static final ScheduledExecutorService PROBES = Executors.newScheduledThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "tunnel-probe");
        thread.setDaemon(true);
        return thread;
    });

    private final Context context;
    private final Map<String, Device> devices = new ConcurrentHashMap<>();

    public UserspaceBackend(Context context) {
        this.context = context;
    }

    @Override
    public Tunnel.State setState(Tunnel.State state, Tunnel tunnel, Config config) throws Exception {
        // Each tunnel name keeps its own device, so several tunnels can be up at once here. The
        // library's userspace backend keeps one current tunnel and takes it down before raising
        // another.
        Device device = devices.computeIfAbsent(tunnel.getName(), name -> new Device());
        Tunnel.State newState;
        synchronized (device) {
            if (state == device.state && (state == Tunnel.State.DOWN || config == null || config == device.config))
                return state;
            // TOGGLE is not flipped here: any state but UP takes the device down. The library's
            // backend turns TOGGLE into the opposite of the tunnel's current state.
            if (state == Tunnel.State.UP) {
                Config next = config != null ? config : device.config;
                if (next == null) throw new TunnelFormattedException(TunnelErrorCode.TUNNEL_MISSING_CONFIG);
                if (VpnService.prepare(context) != null) throw new TunnelFormattedException(TunnelErrorCode.VPN_NOT_AUTHORIZED);
                Peer peer = null;
                for (Peer candidate : next.peers()) {
                    if (candidate.endpoint() != null) {
                        peer = candidate;
                        break;
                    }
                }
                // No VPN interface or routing is made here, where the library's backend
                // establishes a tun device through VpnService.
                device.up(tunnel.getName(), next, peer, peer == null ? null : resolve(peer.endpoint()));
            } else {
                device.down();
            }
            newState = device.state;
        }
        tunnel.onStateChange(newState);
        return newState;
    }

    @Override
    public Tunnel.State getState(Tunnel tunnel) {
        Device device = devices.get(tunnel.getName());
        return device == null ? Tunnel.State.DOWN : device.state;
    }

    @Override
    public long getLastHandshake(Tunnel tunnel) {
        Device device = devices.get(tunnel.getName());
        return device == null ? 0 : device.lastHandshakeMs / 1000;
    }

    @Override
    public TransferStats status(Tunnel tunnel) {
        Map<Peer, TransferStats.PeerTraffic> peers = new HashMap<>();
        Device device = devices.get(tunnel.getName());
        if (device != null) {
            synchronized (device) {
                if (device.config != null) {
                    for (Peer peer : device.config.peers()) {
                        boolean probed = peer == device.peer;
                        peers.put(peer, new TransferStats.PeerTraffic(probed ? device.rx : 0, probed ? device.tx : 0,
                                probed ? device.lastHandshakeMs : 0));
                    }
                }
            }
        }
        return new TransferStats(peers);
    }

    @Override
    public void stop() {
        for (Device device : devices.values()) {
            synchronized (device) {
                device.down();
            }
        }
    }

    private static InetSocketAddress resolve(InetSocketAddress endpoint) throws TunnelFormattedException {
        try {
            return new InetSocketAddress(InetAddress.getByName(endpoint.getHostString()), endpoint.getPort());
        } catch (UnknownHostException e) {
            throw new TunnelFormattedException(TunnelErrorCode.DNS_RESOLUTION_FAILURE, endpoint.getHostString());
        }
    }

    /** One tunnel's device: its state, and the answers its peer gave to the probes. */
    private static final class Device {
        volatile Tunnel.State state = Tunnel.State.DOWN;
        volatile long lastHandshakeMs;
        Config config;
        Peer peer;
        long rx;
        long tx;
        int run;
        ScheduledFuture<?> probe;

        void up(String name, Config config, Peer peer, InetSocketAddress endpoint) {
            down();
            this.config = config;
            this.peer = peer;
            state = Tunnel.State.UP;
            if (endpoint == null) return;
            byte[] datagram = ("probe " + name).getBytes(StandardCharsets.UTF_8);
            int keepalive = peer.persistentKeepalive() > 0 ? peer.persistentKeepalive() : DEFAULT_KEEPALIVE_SECONDS;
            schedule(run, endpoint, datagram, keepalive, 0);
        }

        void down() {
            run++;
            if (probe != null) probe.cancel(false);
            probe = null;
            state = Tunnel.State.DOWN;
            lastHandshakeMs = 0;
            rx = 0;
            tx = 0;
        }

        private void schedule(int run, InetSocketAddress endpoint, byte[] datagram, int keepalive, long delaySeconds) {
            probe = PROBES.schedule(() -> probe(run, endpoint, datagram, keepalive), delaySeconds, TimeUnit.SECONDS);
        }

        /** Sends one datagram to the peer and waits a short while for any answer; then plans the next probe. */
        private void probe(int run, InetSocketAddress endpoint, byte[] datagram, int keepalive) {
            int answered = -1;
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.connect(endpoint);
                socket.setSoTimeout(ANSWER_WAIT_MS);
                socket.send(new DatagramPacket(datagram, datagram.length));
                DatagramPacket answer = new DatagramPacket(new byte[2048], 2048);
                socket.receive(answer);
                answered = answer.getLength();
            } catch (IOException e) {
                // No answer: the handshake time and the counters stay as they are.
            }
            synchronized (this) {
                if (run != this.run) return;
                // Any UDP reply counts as a handshake here, and only the probe's own bytes are
                // counted. The library reports a real key handshake and the tunnel's actual
                // traffic.
                if (answered >= 0) {
                    lastHandshakeMs = System.currentTimeMillis();
                    rx += answered;
                    tx += datagram.length;
                }
                schedule(run, endpoint, datagram, keepalive, lastHandshakeMs == 0 ? RETRY_SECONDS : keepalive);
            }
        }
    }
}
