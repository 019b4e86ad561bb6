/*
 * Watches the peer that Watchdog reports as up by polling its last handshake and byte counters,
 * and asks Watchdog to reconnect when traffic looks stalled. Each cycle compares the current
 * totals with a baseline kept in local variables. A prevRx below zero means there is no baseline,
 * and every reconnect sets it that way. Pauses, a missing peer and unreadable stats skip the
 * cycle.
 */
package app.remotelog

import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.backend.TransferStats
import org.amnezia.awg.backend.Backend
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import app.tunnel.PeerStats
import org.amnezia.awg.Application

suspend fun PollLoopBody(scope: CoroutineScope) {
    val tunnel: Backend = Application.getBackend()
    var prevRx = -1L
    var prevTx = -1L
    var prevHandshake = 0L
    var prevIdleAt = 0L
    var zombieStrikes = 0

    while (true) {
        if (!scope.isActive) break

        val now = System.currentTimeMillis()
        if (now < Watchdog.pauseUntilMillis) {
            delay(15_000)
            continue
        }

        val activePair = Watchdog.findUpPeer()
        val activePeerStats: PeerStats? = activePair?.first

        if (activePeerStats == null || activePeerStats.state != Tunnel.State.UP) {
            prevRx = -1L
            delay(5_000)
            continue
        }

        // If the call throws, this stays -2. That value fails every positive check below and
        // resets the baseline only once.
        var handshakeSeconds = -2L
        try {
            handshakeSeconds = tunnel.getLastHandshake(activePeerStats)
        } catch (e: Exception) {
        }

        // A result of -3 skips the cycle without touching the baseline.
        if (handshakeSeconds == -3L) {
            delay(5_000)
            continue
        }

        var transferStats: TransferStats? = null
        try {
            transferStats = tunnel.status(activePeerStats)
        } catch (e: Exception) {
            // Unreadable stats skip the cycle, so zero bytes never become the baseline.
            delay(5_000)
            continue
        }
        val currentRx = transferStats?.totalRx() ?: 0L
        val currentTx = transferStats?.totalTx() ?: 0L

        // Without a baseline or after a new handshake, start measuring again from here.
        if (prevRx < 0L || handshakeSeconds != prevHandshake) {
            prevRx = currentRx
            prevTx = currentTx
            prevIdleAt = now
            prevHandshake = handshakeSeconds
            zombieStrikes = 0
            val delayMillis = Watchdog.backoffDelay(now)
            delay(delayMillis)
            continue
        }

        val upForMillis = now - Watchdog.startTimeMillis
        val rxDelta = currentRx - prevRx
        val txDelta = currentTx - prevTx

        // A zero handshake more than 45 seconds after Watchdog's start time means the peer never
        // completed one.
        if (handshakeSeconds == 0L && upForMillis > 45_000) {
            Watchdog.triggerReconnect(activePeerStats, "stuck_up_never_handshook", 0L, txDelta, rxDelta)
            prevRx = -1L
            delay(15_000)
            continue
        }

        // More than 100,000 bytes received since the baseline counts as healthy, so retries reset
        // and the baseline moves forward.
        if (rxDelta > 100_000) {
            Watchdog.retryCount = 0
            val delayMillis = Watchdog.backoffDelay(now)
            prevRx = currentRx
            prevTx = currentTx
            prevIdleAt = now
            zombieStrikes = 0
            delay(delayMillis)
            continue
        }

        val sinceIdleMillis = now - prevIdleAt
        // The handshake is read as epoch seconds. With the clock at 10,200 and a handshake at
        // 10,000, elapsed is 200, which is past the 180 limit.
        val elapsedSinceHandshake = if (handshakeSeconds > 0) System.currentTimeMillis() / 1000L - handshakeSeconds else 0L
        val isExpired = handshakeSeconds > 0 && elapsedSinceHandshake > 180

        if (isExpired) {
            Watchdog.triggerReconnect(activePeerStats, "hs_expired_idle", handshakeSeconds, txDelta, rxDelta)
            prevRx = -1L
            delay(15_000)
            continue
        }

        // This needs a window of at least 30 s, a handshake older than 150 s, over 20,000 bytes
        // sent and under 512 received.
        val isZombieNow = sinceIdleMillis >= 30_000 &&
            handshakeSeconds > 0 &&
            elapsedSinceHandshake > 150 &&
            txDelta > 20_000 &&
            rxDelta < 512

        if (isZombieNow) {
            zombieStrikes++
            if (zombieStrikes >= 2) {
                Watchdog.triggerReconnect(activePeerStats, "active_zombie", handshakeSeconds, txDelta, rxDelta)
                zombieStrikes = 0
                prevRx = -1L
            }
        } else {
            zombieStrikes = 0
        }

        // Moving the baseline once it is older than 60 s keeps each measurement window near one
        // minute.
        if (sinceIdleMillis > 60_000) {
            prevRx = currentRx
            prevTx = currentTx
            prevIdleAt = now
        }
        val delayMillis = Watchdog.backoffDelay(now)
        delay(delayMillis)
    }
}
