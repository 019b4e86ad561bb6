/*
 * Immutable value pairing one server with its connected and connecting flags. equals compares all
 * three fields, and hashCode combines the same fields in the same order, so equal states always
 * hash alike.
 */
package org.amnezia.awg.adapter;

import kotlin.jvm.internal.Intrinsics;

import org.amnezia.awg.api.ServerInfo;

public final class ServerUiState {
    public final boolean isConnected;
    public final boolean isConnecting;
    public final ServerInfo server;

    public ServerUiState(ServerInfo serverInfo, boolean isConnected, boolean isConnecting) {
        this.server = serverInfo;
        this.isConnected = isConnected;
        this.isConnecting = isConnecting;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ServerUiState)) {
            return false;
        }
        ServerUiState serverUiState = (ServerUiState) obj;
        // Intrinsics.areEqual compares the servers null-safely and then uses their own equals; the
        // two flags are compared directly.
        return Intrinsics.areEqual(this.server, serverUiState.server) && this.isConnected == serverUiState.isConnected && this.isConnecting == serverUiState.isConnecting;
    }

    @Override
    public final int hashCode() {
        // server is dereferenced here, so hashing needs a non-null server even though equals
        // accepts a null one.
        int result = this.server.hashCode() * 31;
        result = (Boolean.hashCode(this.isConnected) + result) * 31;
        return Boolean.hashCode(this.isConnecting) + result;
    }

    @Override
    public final String toString() {
        return "ServerUiState(server=" + this.server + ", isConnected=" + this.isConnected + ", isConnecting=" + this.isConnecting + ")";
    }
}
