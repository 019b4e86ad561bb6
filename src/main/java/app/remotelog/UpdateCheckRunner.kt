package app.remotelog

import app.tunnel.PeerConfig

/**
 * UpdateCheckRunner
 *
 * Waits for the pending result held by the given config.
 */
class UpdateCheckRunner(
    private val checker: PeerConfig
) {
    /**
     * Await the config's pending result.
     */
    suspend fun run(): Any? {
        // Suspends until the config's pending result completes.
        return checker.tunnels.await()
    }
}
