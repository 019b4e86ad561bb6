// Stand-in for the absent tunnel library: reads a peer Endpoint (host:port, IPv4:port or [IPv6]:port); the class names that kind of value in a ParseException.
package org.amnezia.awg.config;

import java.net.InetSocketAddress;

public final class InetEndpointParseError {
    private InetEndpointParseError() {
    }

    static InetSocketAddress parse(String text) throws ParseException {
        String host;
        String port;
        if (text.startsWith("[")) {
            int end = text.indexOf("]:");
            if (end < 0) throw new ParseException(InetEndpointParseError.class, text, "missing port");
            host = text.substring(1, end);
            port = text.substring(end + 2);
            if (host.indexOf(':') < 0) throw new ParseException(InetEndpointParseError.class, text, "bad IPv6 address");
            try {
                InetNetworkParseError.address(host);
            } catch (ParseException e) {
                throw new ParseException(InetEndpointParseError.class, text, "bad IPv6 address");
            }
        } else {
            int colon = text.lastIndexOf(':');
            if (colon < 0) throw new ParseException(InetEndpointParseError.class, text, "missing port");
            host = text.substring(0, colon);
            port = text.substring(colon + 1);
            if (!host.matches("[A-Za-z0-9.-]+")) throw new ParseException(InetEndpointParseError.class, text, "bad host");
        }
        if (!port.matches("\\d{1,5}") || Integer.parseInt(port) < 1 || Integer.parseInt(port) > 65535)
            throw new ParseException(InetEndpointParseError.class, text, "bad port");
        // The address is returned unresolved, and the backend looks it up when the tunnel comes
        // up. The library returns its own endpoint type, which resolves the address when asked.
        return InetSocketAddress.createUnresolved(host, Integer.parseInt(port));
    }
}
