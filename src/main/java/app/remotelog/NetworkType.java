/*
 * Coarse kinds of network connection, with NONE meaning no connection.
 */
package app.remotelog;

public enum NetworkType {
    NONE,
    WIFI,
    CELLULAR,
    OTHER;

    NetworkType() {
    }
}
