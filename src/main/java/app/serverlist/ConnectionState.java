/*
 * Names the three states a connection can be in: idle, connecting and connected.
 */
package app.serverlist;

public enum ConnectionState {
    IDLE,
    CONNECTING,
    CONNECTED
}
