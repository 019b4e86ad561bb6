/*
 * Immutable snapshot of one server row, holding the ServerInfo and the connected and connecting
 * flags, with value equality over all three.
 */
package app.vpn.ui;

import kotlin.jvm.internal.Intrinsics;

import org.amnezia.awg.api.ServerInfo;

public final class ServerUiState {
    public final boolean connected;
    public final boolean connecting;
    public final ServerInfo serverInfo;

    public ServerUiState(ServerInfo serverInfo, boolean connected, boolean connecting) {
        this.serverInfo = serverInfo;
        this.connected = connected;
        this.connecting = connecting;
    }

    /**
     * Equal only when serverInfo is equal and both flags match, and ItemDiffCallback relies on
     * this to decide whether a row must rebind.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ServerUiState)) {
            return false;
        }
        ServerUiState o = (ServerUiState) other;
        return Intrinsics.areEqual(this.serverInfo, o.serverInfo) && this.connected == o.connected && this.connecting == o.connecting;
    }

    @Override
    public final int hashCode() {
        // Combines the same three fields as equals with the multiplier 31, so equal states hash
        // alike, and a null serverInfo makes this throw.
        return Boolean.hashCode(this.connecting) + ((Boolean.hashCode(this.connected) + (this.serverInfo.hashCode() * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "ServerUiState(server=" + this.serverInfo + ", isConnected=" + this.connected + ", isConnecting=" + this.connecting + ")";
    }
}
