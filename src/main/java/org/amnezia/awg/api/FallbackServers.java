/*
 * Provides one fixed list of three ServerInfo entries, built once in the static initializer and
 * shared through a singleton. All three entries have status online, port 443 and the same list of
 * five further ports.
 */
package org.amnezia.awg.api;

import java.util.List;

import java.util.Arrays;

public final class FallbackServers {
    public static final FallbackServers INSTANCE = new FallbackServers();
    public static final List<ServerInfo> LIST;

    static {
        Integer dnsPort = 53;
        Integer httpsPort = 443;
        // Arrays.asList gives a fixed-size list, so add or remove on LIST throws.
        LIST = Arrays.asList(new ServerInfo[]{new ServerInfo(1, "France", "France", "FR", "online", httpsPort, Arrays.asList(new Integer[]{53, 80, 500, 4500, 1194})), new ServerInfo(2, "USA", "USA", "US", "online", httpsPort, Arrays.asList(new Integer[]{dnsPort, 80, 500, 4500, 1194})), new ServerInfo(3, "Нидерланды", "Нидерланды", "NL", "online", httpsPort, Arrays.asList(new Integer[]{dnsPort, 80, 500, 4500, 1194}))});
    }

    private FallbackServers() {
    }

    public final List<ServerInfo> getLIST() {
        return LIST;
    }
}
