package app.remotelog

import android.widget.Toast
import app.tunnel.PeerStats
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.amnezia.awg.Application as App
import org.amnezia.awg.api.ApiClient
import org.amnezia.awg.api.ConnectResponse
import org.amnezia.awg.backend.Tunnel.State as ConnectionState
import org.amnezia.awg.config.Config

/**
 * Watchdog — process-scoped.
 *
 * Watches the PZ tunnel for stale handshakes and reconnects it. The
 * service calls start/stop; on_alarm_tick picks the PZ tunnel itself.
 */
internal object Watchdog {
    var job: Job? = null
    val lock = Any()
    var serverId = -1

    // When the watchdog started; backoff_delay polls faster during
    // the first minute after it.
    var startTimeMillis = 0L

    // Wall-clock end of the last reconnect attempt. Non-forced
    // triggers within COOLDOWN_MS of it are skipped.
    @Volatile var lastTriggerMillis = 0L

    // Guards against more than one reconnect in flight.
    @JvmField val reconnecting = AtomicBoolean(false)

    // Consecutive reconnect attempts on awg0. After MAX_RETRIES we hand off to try_interface_fallback() and only then pause.
    @Volatile var retryCount = 0

    // Epoch-ms until which reconnects are paused after a failed interface fallback.
    @Volatile var pauseUntilMillis = 0L

    // Cached ConnectResponse — reused when /connect is unavailable and to walk backend alternates.
    @Volatile var cachedResponse: ConnectResponse? = null

    const val COOLDOWN_MS = 30_000L
    const val MAX_RETRIES = 5
    const val PAUSE_DURATION_MS = 2L * 60 * 1000

    // Poll interval: 5 s during the first minute after start, 15 s
    // afterwards.
    fun backoffDelay(now: Long): Long =
        if (now - startTimeMillis < 60_000L) 5_000L else 15_000L

    // One reconnect attempt. CAS releases on both exits. Up to
    // MAX_RETRIES total, then try_interface_fallback walks backend
    // alternates.
    suspend fun triggerReconnect(
        peer: PeerStats,
        reason: String,
        hs_ts: Long,
        tx_delta: Long,
        rx_delta: Long,
    ) {
        val hs_age = if (hs_ts > 0) System.currentTimeMillis() / 1000 - hs_ts else 0L
        val attempt = retryCount + 1
        RemoteLog.info("PZ/Watchdog",
            "trigger reason=$reason hs_age=${hs_age}s tx_delta=${tx_delta/1024}KB rx_delta=${rx_delta}B retry=$attempt/$MAX_RETRIES")

        if (!tryBeginReconnect(false)) {
            RemoteLog.info("PZ/Watchdog", "trigger skipped: cooldown or reconnect in progress")
            return
        }
        val serverId = this.serverId
        // The bail-out path still stamps lastTriggerMillis, so a run without a server id also
        // starts a cooldown.
        if (serverId <= 0) { endReconnect(); return }

        try {
            // The counter is raised before the attempt, so the catch sees this attempt's number.
            // The fifth consecutive failure leaves it at 5 and reaches the fallback. It is reset
            // only on success, after a fallback, or on a pause.
            retryCount = attempt
            reconnect(peer, serverId, reason)
            retryCount = 0
        } catch (e: Exception) {
            RemoteLog.error("PZ/Watchdog", "reconnect attempt $attempt failed", e)
            if (retryCount >= MAX_RETRIES) {
                RemoteLog.error("PZ/Watchdog", "give up after $retryCount attempts on awg0; trying interface fallback")
                // Walk the backend's alternate interfaces before
                // pausing. If none of them gets a handshake, pause
                // for PAUSE_DURATION_MS and reset.
                val fb_ok = try {
                    tryInterfaceFallback(serverId)
                } catch (e: Exception) {
                    RemoteLog.error("PZ/Watchdog", "iface_fallback threw", e)
                    false
                }
                if (fb_ok) {
                    retryCount = 0
                } else {
                    RemoteLog.error("PZ/Watchdog", "iface_fallback failed; pausing ${PAUSE_DURATION_MS / 1000}s")
                    // The loop runs on Dispatchers.IO, and a Toast must be shown from the main
                    // thread.
                    App.get().appScope.launch(Dispatchers.Main) {
                        Toast.makeText(App.get(), "Reconnect paused", Toast.LENGTH_LONG).show()
                    }
                    pauseUntilMillis = System.currentTimeMillis() + PAUSE_DURATION_MS
                    retryCount = 0
                }
            }
            // Below MAX_RETRIES the count is kept for the next trigger.
        } finally {
            endReconnect()
        }
    }

    // CAS guard + cooldown. `force=true` skips only the cooldown
    // check (alarm_tick passes it). The CAS itself is never
    // bypassed, so one reconnect is in flight at a time.
    fun tryBeginReconnect(force: Boolean): Boolean {
        // The CAS comes first, so only one caller can pass the cooldown check at a time. A caller
        // rejected by the cooldown must release the flag itself.
        if (!reconnecting.compareAndSet(false, true)) return false
        if (!force && System.currentTimeMillis() - lastTriggerMillis < COOLDOWN_MS) {
            reconnecting.set(false); return false
        }
        return true
    }

    fun endReconnect() {
        // The timestamp is written before the flag is released. A caller that wins the next CAS
        // therefore already sees the new cooldown start. The cooldown is measured from the end of
        // an attempt, not its start.
        lastTriggerMillis = System.currentTimeMillis()
        reconnecting.set(false)
    }

    fun scheduleAlarm(ctx: android.content.Context) {
        val am = ctx.getSystemService(android.content.Context.ALARM_SERVICE)
            as? android.app.AlarmManager ?: return
        // 12 minutes from now
        val trigger = System.currentTimeMillis() + 720_000L
        try {
            val pi = android.app.PendingIntent.getBroadcast(
                ctx, 2630,
                android.content.Intent(ctx, org.amnezia.awg.util.WatchdogAlarmReceiver::class.java),
                android.app.PendingIntent.FLAG_IMMUTABLE or android.app.PendingIntent.FLAG_UPDATE_CURRENT
            )
            // setAndAllowWhileIdle lets the alarm fire during Doze, at the cost of looser timing.
            am.setAndAllowWhileIdle(android.app.AlarmManager.RTC_WAKEUP, trigger, pi)
        } catch (e: Exception) {
            RemoteLog.warn("PZ/Watchdog", "scheduleAlarm failed", e)
        }
    }

    fun start(server_id: Int) {
        synchronized(lock) {
            // The previous loop is cancelled first, so repeated start calls never leave two loops
            // polling.
            job?.cancel()
            this.serverId = server_id
            this.startTimeMillis = System.currentTimeMillis()
            this.retryCount = 0
            this.pauseUntilMillis = 0L
            RemoteLog.info("PZ/Watchdog", "start: server=$server_id")
            // The alarm is one-shot and is not rescheduled anywhere in this object.
            scheduleAlarm(App.get().applicationContext)
            // Poll loop: reconnects when the PZ tunnel's handshake goes stale.
            // PollLoopBody is the fuller detector (stale, never-handshook and one-way tunnels).
            job = App.get().appScope.launch(Dispatchers.IO) {
                WatchdogPollLoop()
            }
        }
    }

    // Cancels the alarm and the job in the same lock window and
    // resets all state.
    fun stop() {
        synchronized(lock) {
            if (job == null) return
            RemoteLog.info("PZ/Watchdog", "stop")
            val ctx = App.get().applicationContext
            (ctx.getSystemService(android.content.Context.ALARM_SERVICE) as? android.app.AlarmManager)?.let { am ->
                try {
                    // The request code, intent and flags match schedule_alarm, so this
                    // PendingIntent matches the scheduled one and cancel removes it.
                    am.cancel(android.app.PendingIntent.getBroadcast(
                        ctx, 2630,
                        android.content.Intent(ctx, org.amnezia.awg.util.WatchdogAlarmReceiver::class.java),
                        android.app.PendingIntent.FLAG_IMMUTABLE or android.app.PendingIntent.FLAG_UPDATE_CURRENT
                    ))
                } catch (_: Exception) {}
            }
            // A serverId of -1 makes any trigger_reconnect still running return without
            // reconnecting.
            job?.cancel(); job = null; serverId = -1
            startTimeMillis = 0L; retryCount = 0; pauseUntilMillis = 0L
            cachedResponse = null
        }
    }

    // --- on_alarm_tick: AlarmManager-fired periodic check ---
    // Fires 12 min after scheduling via RTC_WAKEUP.
    // Returns false if no PZ tunnel is UP, true otherwise.

    // Returns the first UP tunnel named `pz-...`, paired with the
    // server id parsed from its name.
    suspend fun findUpPeer(): Pair<PeerStats, Int>? {
        val t = try { App.getTunnelManager() } catch (_: Exception) { return null }
        // With no answer within 2 s, this tick is treated as having no tunnel.
        // An error counts as no answer, so it cannot end the poll loop.
        val tunnels = try { withTimeoutOrNull(2000) { t.tunnels.await() } } catch (_: Exception) { null } ?: return null
        val peer = tunnels.toList()
            .firstOrNull { it.name.startsWith("pz-") && it.state == ConnectionState.UP }
            ?: return null

        // `pz-{server_id}-{iface}` → server_id (2nd dash-segment).
        val sid = peer.name.removePrefix("pz-").substringBefore('-')
            .toIntOrNull() ?: return null
        return peer to sid
    }

    suspend fun onAlarmTick(): Boolean {
        val (peer, sid) = findUpPeer() ?: return false // no UP PZ tunnel
        val last_hs = try { App.getBackend().getLastHandshake(peer) } catch (_: Exception) { return true }
        // "Never" maps to Long.MAX_VALUE here, so an alarm tick treats a tunnel that never
        // completed a handshake as stale.
        val hs = if (last_hs > 0) System.currentTimeMillis() / 1000 - last_hs else Long.MAX_VALUE
        if (hs <= 180) return true // handshake is fresh

        RemoteLog.info("PZ/Watchdog", "alarm_tick: hs_age=${if (last_hs > 0) "${hs}s" else "never"} \u2014 presumptive zombie")

        // force=true skips the cooldown, so an alarm right after another attempt still reconnects.
        // It still yields if another reconnect is in flight.
        if (!tryBeginReconnect(true)) {
            RemoteLog.info("PZ/Watchdog", "alarm_tick: reconnect already in progress")
            return true
        }
        try {
            reconnect(peer, sid, "alarm_tick")
            // An alarm failure does not raise retryCount; only trigger_reconnect counts toward
            // MAX_RETRIES.
            retryCount = 0
        } catch (e: Exception) {
            RemoteLog.warn("PZ/Watchdog", "alarm_tick reconnect failed", e)
        } finally {
            endReconnect()
        }
        // Single attempt; a later tick retries if the handshake stays
        // stale.
        return true
    }

    // --- on_foreground -------------------------------------------
    // If the handshake is older than 180 s, treat the tunnel as a zombie candidate and reconnect through try_begin_reconnect(force=false), so the cooldown still applies.

    suspend fun onForeground() {
        val (peer, sid) = findUpPeer() ?: return
        val last_hs = try { App.getBackend().getLastHandshake(peer) } catch (_: Exception) { return }
        // Unlike the alarm tick and the poll loop, the foreground check ignores a tunnel that
        // never completed a handshake.
        if (last_hs <= 0) return
        val hs = System.currentTimeMillis() / 1000 - last_hs
        if (hs <= 180) return

        RemoteLog.info("PZ/Watchdog", "foreground: hs_age=${hs}s > 180s \u2014 presumptive zombie")

        if (!tryBeginReconnect(false)) {
            RemoteLog.info("PZ/Watchdog", "foreground: skipped (cooldown or in progress)")
            return
        }
        try {
            reconnect(peer, sid, "foreground_stale")
        } catch (e: Exception) {
            RemoteLog.warn("PZ/Watchdog", "foreground reconnect failed", e)
        } finally {
            endReconnect()
        }
    }

    // --- Reconnect ----------------------------------------------
    // Bring the tunnel down, fetch a fresh config via /connect
    // (keeping the current one on timeout or failure), bring it back
    // up and wait for a handshake.

    suspend fun reconnect(
        peer: PeerStats,
        server_id: Int,
        reason: String,
    ) {
        val ctx = App.get().applicationContext
        try {
            var new_response: org.amnezia.awg.api.ConnectResponse? = null
            var new_config: Config? = null

            // The tunnel is taken down first, so /connect runs while it is down. The 500 ms delay
            // gives the DOWN transition time to settle.
            peer.setStateAsync(ConnectionState.DOWN)
            delay(500)
            try {
                val res = withTimeoutOrNull(15_000) { ApiClient.connect(ctx, server_id) }
                if (res == null) {
                    RemoteLog.warn("PZ/Watchdog", "reconnect reason=$reason: /connect timed out after 15000ms, reusing cached config")
                } else {
                    new_response = res
                    new_config = Config.parse(
                        java.io.BufferedReader(java.io.StringReader(res.config))
                    )
                    RemoteLog.info("PZ/Watchdog", "reconnect reason=$reason: fresh config for ${peer.name}")
                }
            } catch (e: Exception) {
                RemoteLog.warn("PZ/Watchdog", "reconnect reason=$reason: /connect failed, reusing cached config", e)
            }

            // new_response is assigned before Config.parse. A response whose config fails to parse
            // is still cached and can later be walked for alternates.
            if (new_response != null) cachedResponse = new_response

            if (new_config != null) {
                try {
                    peer.setConfigAsync(new_config)
                } catch (e: Exception) {
                    RemoteLog.warn("PZ/Watchdog", "reconnect reason=$reason: setConfigAsync failed, keeping cached", e)
                }
            }

            // The tunnel is brought UP whether or not the fresh config was applied. On any
            // /connect or setConfig failure, the previous config stays in use.
            peer.setStateAsync(ConnectionState.UP)

            val ok = awaitHandshake(peer, 10_000L)
            if (!ok) {
                RemoteLog.warn("PZ/Watchdog", "reconnect reason=$reason: ${peer.name} UP but no handshake within 10000ms")
                // Throwing turns "UP but silent" into a failure, so trigger_reconnect counts it
                // towards MAX_RETRIES.
                throw IOException("reconnect_no_handshake")
            }
            RemoteLog.info("PZ/Watchdog", "reconnect reason=$reason: ${peer.name} UP, handshake OK")
        } finally {
            // The flush runs on success and on throw, so the log lines above are sent even when
            // the exception propagates.
            RemoteLog.flush()
        }
    }

    // After MAX_RETRIES on awg0, fetch /connect again (or fall back
    // to the cached response), take down and remove this server's
    // pz- tunnels, then try each backend-advertised alternate as
    // `pz-{sid}-{iface_name}` and wait for its first handshake.
    // First winner returns true; if all fail, return false so the
    // caller can pause.

    suspend fun tryInterfaceFallback(server_id: Int): Boolean {
        val ctx = App.get().applicationContext
        val res = try {
            withTimeoutOrNull(15_000) { ApiClient.connect(ctx, server_id) }
                ?: run {
                    RemoteLog.warn("PZ/Watchdog", "iface_fallback: /connect timed out after 15000ms, using cached response")
                    cachedResponse
                }
        } catch (e: Exception) {
            RemoteLog.warn("PZ/Watchdog", "iface_fallback: /connect failed, using cached response", e)
            cachedResponse
        }
            ?: run {
                RemoteLog.warn("PZ/Watchdog", "iface_fallback: no ConnectResponse available, giving up")
                return false
            }
        cachedResponse = res
        val alternates = res.alternates.orEmpty()
        if (alternates.isEmpty()) {
            RemoteLog.info("PZ/Watchdog", "iface_fallback: no alternates advertised by backend, giving up")
            return false
        }

        val tunnel = try { App.getTunnelManager() } catch (_: Exception) { return false }
        val existing = try { tunnel.tunnels.await() } catch (_: Exception) { return false }
        // This removes every tunnel of this server, including the one that just failed, before any
        // alternate is tried. The trailing dash keeps "pz-1-" from matching "pz-12-...". Errors
        // are ignored so one stuck tunnel doesn't block the fallback.
        for (old in existing.toList()) {
            if (!old.name.startsWith("pz-$server_id-")) continue
            try { old.setStateAsync(ConnectionState.DOWN) } catch (_: Exception) {}
            try { tunnel.delete(old) } catch (_: Exception) {}
        }

        for (alt in alternates) {
            // The name keeps the pz-{sid}- form, so find_up_peer can still parse the server id
            // from the winner.
            val ifname = "pz-$server_id-${alt.interfaceName}"
            RemoteLog.info("PZ/Watchdog", "iface_fallback: trying $ifname")
            val cfg = try {
                Config.parse(
                    java.io.BufferedReader(java.io.StringReader(alt.config))
                )
            } catch (e: Exception) {
                RemoteLog.warn("PZ/Watchdog", "iface_fallback: parse failed for ${alt.interfaceName}", e)
                continue
            }
            val peer = try {
                tunnel.create(ifname, cfg)
            } catch (e: Exception) {
                RemoteLog.warn("PZ/Watchdog", "iface_fallback: create($ifname) failed", e)
                continue
            }
            try {
                peer.setStateAsync(ConnectionState.UP)
            } catch (e: Exception) {
                RemoteLog.warn("PZ/Watchdog", "iface_fallback: setStateAsync(UP) failed for $ifname", e)
                try { tunnel.delete(peer) } catch (_: Exception) {}
                continue
            }
            val ok = awaitHandshake(peer, 10_000L)
            if (ok) {
                RemoteLog.info("PZ/Watchdog", "iface_fallback: $ifname handshake OK")
                return true
            }
            RemoteLog.warn("PZ/Watchdog", "iface_fallback: $ifname no handshake, trying next")
            // A failed alternate is removed before the next one is created. Only a winner is left
            // in place.
            try { peer.setStateAsync(ConnectionState.DOWN) } catch (_: Exception) {}
            try { tunnel.delete(peer) } catch (_: Exception) {}
        }
        RemoteLog.warn("PZ/Watchdog", "iface_fallback: all ${alternates.size} alternates failed")
        // The primary tunnel comes back UP, so find_up_peer finds it again after the pause.
        try {
            tunnel.create("pz-$server_id-${res.interfaceName ?: "awg0"}",
                Config.parse(java.io.BufferedReader(java.io.StringReader(res.config)))).setStateAsync(ConnectionState.UP)
        } catch (e: Exception) {
            RemoteLog.warn("PZ/Watchdog", "iface_fallback: restoring the primary tunnel failed", e)
        }
        return false
    }

    suspend fun awaitHandshake(peer: PeerStats, timeout_ms: Long): Boolean {
        val deadline = System.currentTimeMillis() + timeout_ms
        // Handshakes more than 3 s before this anchor predate the reconnect — don't trust them.
        val anchor = System.currentTimeMillis() / 1000
        val backend = try { App.getBackend() } catch (_: Exception) { return false }
        while (System.currentTimeMillis() < deadline) {
            // A backend error becomes -99, which fails the ts > 0 test. Polling continues until
            // the deadline instead of aborting.
            val ts = try { backend.getLastHandshake(peer) } catch (_: Exception) { -99L }
            if (ts > 0 && ts >= anchor - 3) return true
            delay(500)
        }
        return false
    }
}
