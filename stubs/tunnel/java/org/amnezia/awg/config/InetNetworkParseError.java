// Stand-in for the absent tunnel library: reads IP addresses and networks (address/prefix); the class names that kind of value in a ParseException.
package org.amnezia.awg.config;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

public final class InetNetworkParseError {
    private InetNetworkParseError() {
    }

    static void parse(String text) throws ParseException {
        int slash = text.indexOf('/');
        InetAddress address;
        try {
            address = address(slash < 0 ? text : text.substring(0, slash));
        } catch (ParseException e) {
            throw new ParseException(InetNetworkParseError.class, text, "bad address");
        }
        if (slash < 0) return;
        int maxPrefix = address instanceof Inet4Address ? 32 : 128;
        String prefix = text.substring(slash + 1);
        if (!prefix.matches("\\d{1,3}") || Integer.parseInt(prefix) > maxPrefix)
            throw new ParseException(InetNetworkParseError.class, text, "bad prefix length");
    }

    /** Reads an IPv4 or IPv6 literal; a name is refused, so nothing is looked up. */
    static InetAddress address(String text) throws ParseException {
        try {
            if (text.indexOf(':') >= 0) {
                if (text.matches("[0-9A-Fa-f:.%]+")) return InetAddress.getByName(text);
            } else if (text.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
                String[] parts = text.split("\\.");
                byte[] bytes = new byte[4];
                for (int i = 0; i < 4; i++) {
                    int part = Integer.parseInt(parts[i]);
                    if (part > 255) throw new UnknownHostException(text);
                    bytes[i] = (byte) part;
                }
                return InetAddress.getByAddress(bytes);
            }
        } catch (UnknownHostException e) {
            // falls through to the refusal below
        }
        throw new ParseException(InetAddress.class, text, null);
    }
}
