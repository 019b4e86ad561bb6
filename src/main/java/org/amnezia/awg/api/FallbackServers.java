package org.amnezia.awg.api;

import java.util.List;

import r4.i;

/**
 * Fixed list of three entries, built once in static init; getLIST returns that same instance on
 * every call.
 */
public final class FallbackServers {
    public static final FallbackServers INSTANCE = new FallbackServers();
    private static final List<ServerInfo> LIST;

    static {
        Integer dnsPort = 53;
        Integer httpsPort = 443;
        LIST = i.T(new ServerInfo[]{new ServerInfo(1, "France", "France", "FR", "online", httpsPort, i.T(new Integer[]{53, 80, 500, 4500, 1194})), new ServerInfo(2, "USA", "USA", "US", "online", httpsPort, i.T(new Integer[]{dnsPort, 80, 500, 4500, 1194})), new ServerInfo(3, "Нидерланды", "Нидерланды", "NL", "online", httpsPort, i.T(new Integer[]{dnsPort, 80, 500, 4500, 1194}))});
    }

    private FallbackServers() {
    }

    public final List<ServerInfo> getLIST() {
        return LIST;
    }
}
