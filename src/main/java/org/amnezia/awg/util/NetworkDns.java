/*
 * Resolves host names for OkHttp by asking the given Android network first and, if that throws
 * anything, asking the process-wide resolver instead. Only a NullPointerException from that second
 * lookup is rewrapped as UnknownHostException, which is the failure type OkHttp expects from a
 * resolver. Any other failure of the second lookup propagates unchanged.
 */
package org.amnezia.awg.util;

import android.net.Network;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;

import okhttp3.Dns;

// Resolves through the given network, falling back to the system resolver.
public final class NetworkDns implements Dns {
    private final Network network;

    public NetworkDns(Network network) {
        this.network = network;
    }

    @Override
    public List lookup(String hostname) throws UnknownHostException {
        Intrinsics.checkNotNullParameter(hostname, "hostname");
        try {
            return ArraysKt.toList(this.network.getAllByName(hostname));
        } catch (Exception e) {
            try {
                return ArraysKt.toList(InetAddress.getAllByName(hostname));
            } catch (NullPointerException npe) {
                UnknownHostException unknownHost = new UnknownHostException("Broken system behaviour for dns lookup of " + hostname);
                unknownHost.initCause(npe);
                throw unknownHost;
            }
        }
    }
}
