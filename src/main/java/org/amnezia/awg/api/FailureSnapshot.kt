package org.amnezia.awg.api

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.remotelog.RemoteLog
import app.tunnel.PeerStats
import java.io.File
import java.time.Instant

/**
 * Append-only capture of tunnel state around each connect-attempt failure.
 *
 * Each snapshot holds the attempt, the tunnel state, the connection status and
 * the per-peer statistics. Snapshots are kept in memory and appended as text
 * to a file in the cache directory.
 */
object FailureSnapshot {

    private const val SNAPSHOT_FILE = "last-failure-snapshot.txt"
    /**
     * Grows until reset is called; every access synchronizes on the list itself.
     */
    private val snapshots = mutableListOf<String>()

    /**
     * Capture one failure snapshot.
     *
     * @param context context whose cache directory holds the snapshot file.
     * @param peerStats source of the statistics, tunnel state and connection status.
     * @param serverIdx index of the server used for the attempt.
     * @param port port used for the attempt.
     * @param connectAttempt number of the attempt that just failed.
     */
    suspend fun capture(
            context: Context,
            peerStats: PeerStats,
            serverIdx: Int,
            port: Int,
            connectAttempt: Int
    ) {
        val nowIso = Instant.now().toString()

        val stats =
                try {
                    // Stats are read on the main thread; any exception yields "(stats
                    // unavailable)" rather than aborting the capture.
                    withContext(Dispatchers.Main.immediate) { peerStats.stats() }
                } catch (e: Exception) {
                    null
                }

        val sb = StringBuilder()
        if (stats == null) {
            sb.append("(stats unavailable)")
        } else {
            val peers = stats.peers.keys.toTypedArray()
            if (peers.isEmpty()) {
                sb.append("(no peers)")
            } else {
                for (peer in peers) {
                    // ps may be null, in which case rx, tx and lastHandshakeMs print as 0.
                    val ps = stats.peers[peer]
                    sb.append(
                            "peer=${peer.publicKey()} " +
                                    "rx=${ps?.rx ?: 0} tx=${ps?.tx ?: 0} " +
                                    "lastHandshakeMs=${ps?.lastHandshakeMs ?: 0}\n"
                    )
                }
            }
            sb.append("totalRx=${stats.totalRx()} totalTx=${stats.totalTx()}\n")
        }
        val peerStatsText = sb.toString()

        val snapshot = buildString {
            append("--- ATTEMPT $connectAttempt (server=$serverIdx port=$port) ---\n")
            append("timestamp: $nowIso\n")
            append("version: 1.3.24 (157)\n")
            append("tunnelState: ${peerStats.tunnelState}\n")
            append("connectionStatus: ${peerStats.connectionStatus}\n")
            append("[statistics]\n")
            append(peerStatsText)
            append("\n")
        }

        synchronized(snapshots) { snapshots.add(snapshot) }

        // Write errors are ignored, so the in-memory copy and the log still keep the snapshot.
        try {
            val file = File(context.cacheDir, SNAPSHOT_FILE)
            file.appendText(snapshot + "\n")
        } catch (_: Exception) {}

        RemoteLog.warn("PZ/FailureSnapshot", "tunnel failure snapshot\n" + snapshot, null)
    }

    /** Dump all accumulated in-process snapshots, falling back to the on-disk file. */
    fun dump(context: Context): String {
        val joined = synchronized(snapshots) { snapshots.joinToString("\n") }
        // The file is read only when memory holds nothing, such as in a new process; a read
        // failure returns an empty string.
        if (joined.isNotEmpty()) return joined
        return try {
            val file = File(context.cacheDir, SNAPSHOT_FILE)
            file.readText()
        } catch (_: Exception) {
            ""
        }
    }

    /** Clear snapshots (both in-memory and on-disk). */
    fun reset(context: Context) {
        synchronized(snapshots) { snapshots.clear() }
        // A failed delete is ignored, leaving old file snapshots for dump to fall back on.
        try {
            File(context.cacheDir, SNAPSHOT_FILE).delete()
        } catch (_: Exception) {}
    }
}
