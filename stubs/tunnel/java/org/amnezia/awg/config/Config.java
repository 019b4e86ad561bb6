// Stand-in for the absent tunnel library: a tunnel config, read from its [Interface]/[Peer] text form.
package org.amnezia.awg.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.amnezia.awg.crypto.KeyError;
import org.amnezia.awg.crypto.KeyException;
import org.amnezia.awg.crypto.KeyFormat;

public final class Config {
    /** Attribute names by their BadConfigException location (0 unused, 1 the top level). */
    private static final List<String> ATTRIBUTES = Arrays.asList("", "", "address", "allowedips", "dns", "endpoint",
            "excludedapplications", "includedapplications", "listenport", "mtu", "persistentkeepalive", "presharedkey",
            "privatekey", "publickey", "jc", "jmin", "jmax", "s1", "s2", "s3", "s4", "h1", "h2", "h3", "h4",
            "i1", "i2", "i3", "i4", "i5");
    private static final List<Integer> PEER_ATTRIBUTES = Arrays.asList(3, 5, 10, 11, 13);
    private static final int TOP_LEVEL = 1;

    /**
     * Only the peers are kept as objects, each with just its key, endpoint and keepalive.
     * Interface values are checked and then dropped, unlike the library's Config, which also
     * exposes the parsed interface and every peer attribute.
     */
    private final List<Peer> peers;
    private final String text;

    private Config(List<Peer> peers, String text) {
        this.peers = Collections.unmodifiableList(peers);
        this.text = text;
    }

    public List<Peer> peers() {
        return peers;
    }

    /** The [Interface]/[Peer] text the config was read from. */
    public String toWgQuickString() {
        // This stub returns the text exactly as it was read, comments and layout included. The
        // library instead writes a new text from the parsed values.
        return text;
    }

    public static Config parse(BufferedReader reader) {
        StringBuilder text = new StringBuilder();
        List<Peer> peers = new ArrayList<>();
        Peer peer = null;
        int section = BadConfigException.SECTION_CONFIG;
        boolean hasInterface = false;
        boolean hasPrivateKey = false;
        try {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                text.append(line).append('\n');
                int comment = line.indexOf('#');
                line = (comment < 0 ? line : line.substring(0, comment)).trim();
                if (line.isEmpty()) continue;
                if (line.startsWith("[")) {
                    String name = line.toLowerCase(Locale.ROOT);
                    if (name.equals("[interface]")) {
                        section = BadConfigException.SECTION_INTERFACE;
                        hasInterface = true;
                    } else if (name.equals("[peer]")) {
                        section = BadConfigException.SECTION_PEER;
                        peer = new Peer();
                        peers.add(peer);
                    } else {
                        throw new BadConfigException(BadConfigException.SECTION_CONFIG, TOP_LEVEL, ConfigErrorReason.UNKNOWN_SECTION, line, null);
                    }
                    continue;
                }
                int equals = line.indexOf('=');
                if (equals <= 0 || section == BadConfigException.SECTION_CONFIG)
                    throw new BadConfigException(section, TOP_LEVEL, ConfigErrorReason.SYNTAX_ERROR, line, null);
                String key = line.substring(0, equals).trim();
                String value = line.substring(equals + 1).trim();
                int location = ATTRIBUTES.indexOf(key.toLowerCase(Locale.ROOT));
                boolean peerAttribute = PEER_ATTRIBUTES.contains(location);
                if (location < 2 || peerAttribute != (section == BadConfigException.SECTION_PEER))
                    throw new BadConfigException(section, TOP_LEVEL, ConfigErrorReason.UNKNOWN_ATTRIBUTE, key, null);
                if (location == 12) hasPrivateKey = true;
                read(section, location, value, peer);
            }
        } catch (IOException e) {
            // The library's parse declares IOException and lets it through, whereas this stub
            // wraps it in an unchecked exception.
            throw new UncheckedIOException(e);
        }
        if (!hasInterface)
            throw new BadConfigException(BadConfigException.SECTION_CONFIG, TOP_LEVEL, ConfigErrorReason.MISSING_SECTION, "Interface", null);
        if (!hasPrivateKey)
            throw new BadConfigException(BadConfigException.SECTION_INTERFACE, 12, ConfigErrorReason.MISSING_ATTRIBUTE, "PrivateKey", null);
        for (Peer each : peers) {
            if (each.publicKey == null)
                throw new BadConfigException(BadConfigException.SECTION_PEER, 13, ConfigErrorReason.MISSING_ATTRIBUTE, "PublicKey", null);
        }
        return new Config(peers, text.toString());
    }

    /** Checks one attribute's value; the peer's own values are kept on the peer. */
    private static void read(int section, int location, String value, Peer peer) {
        try {
            switch (location) {
                case 2: // Address
                case 3: // AllowedIPs
                    for (String network : list(value)) InetNetworkParseError.parse(network);
                    break;
                case 4: // DNS
                    for (String address : list(value)) InetNetworkParseError.address(address);
                    break;
                case 5: // Endpoint
                    peer.endpoint = InetEndpointParseError.parse(value);
                    break;
                case 8: // ListenPort
                    number(section, location, value, 0, 65535);
                    break;
                case 9: // MTU
                    number(section, location, value, 1, Integer.MAX_VALUE);
                    break;
                case 10: // PersistentKeepalive
                    peer.persistentKeepalive = value.equalsIgnoreCase("off") ? 0 : (int) number(section, location, value, 0, 65535);
                    break;
                case 11: // PresharedKey
                case 12: // PrivateKey
                    key(section, location, value);
                    break;
                case 13: // PublicKey
                    peer.publicKey = key(section, location, value);
                    break;
                case 14: case 15: case 16: case 17: case 18: case 19: case 20: // Jc, Jmin, Jmax, S1-S4
                    number(section, location, value, 0, Integer.MAX_VALUE);
                    break;
                case 21: case 22: case 23: case 24: // H1-H4
                    number(section, location, value, 0, 0xFFFFFFFFL);
                    break;
                default: // ExcludedApplications, IncludedApplications, I1-I5: free text
                    break;
            }
        } catch (ParseException e) {
            throw new BadConfigException(section, location, ConfigErrorReason.INVALID_VALUE, value, e);
        }
    }

    private static List<String> list(String value) {
        List<String> items = new ArrayList<>();
        for (String item : value.split(",")) {
            if (!item.trim().isEmpty()) items.add(item.trim());
        }
        return items;
    }

    private static long number(int section, int location, String value, long min, long max) {
        long number;
        try {
            number = Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw new BadConfigException(section, location, ConfigErrorReason.INVALID_NUMBER, value, new ParseException(int.class, value, null));
        }
        if (number < min || number > max)
            throw new BadConfigException(section, location, ConfigErrorReason.INVALID_VALUE, value, null);
        return number;
    }

    /** A key is base64 of exactly 32 bytes. */
    private static String key(int section, int location, String value) {
        KeyError error = null;
        if (value.length() != 44) {
            error = KeyError.LENGTH;
        } else {
            try {
                if (Base64.getDecoder().decode(value).length != 32) error = KeyError.CONTENTS;
            } catch (IllegalArgumentException e) {
                error = KeyError.CONTENTS;
            }
        }
        if (error != null)
            throw new BadConfigException(section, location, ConfigErrorReason.INVALID_KEY, value, new KeyException(KeyFormat.BASE64, error));
        return value;
    }
}
