/*
 * Runs as a one-shot WorkManager job that finds the first UP tunnel named with the pz- prefix,
 * reads its last handshake, and reconnects it through Watchdog when that handshake is 150 seconds
 * old or more. enqueue registers the job under a unique name, so a queued or running job blocks a
 * new one. doWork returns success when there is nothing to do or the app services are unavailable,
 * retry on a tunnel-list timeout or a failed reconnect, and failure for anything else thrown.
 * Watchdog.tryBeginReconnect and endReconnect bracket the reconnect so that overlapping reconnects
 * are refused.
 */
package org.amnezia.awg.util

import android.content.Context
import androidx.work.Configuration
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker.Result
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import org.amnezia.awg.backend.Tunnel.State as ConnectionState
import kotlinx.coroutines.withTimeoutOrNull
import app.remotelog.RemoteLog
import app.remotelog.Watchdog
import org.amnezia.awg.Application

/**
 * Checks the handshake age of the active pz-* tunnel.
 * If the tunnel is stale, triggers a reconnect via Watchdog.
 */
class ReconnectWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
      return try {
        RemoteLog.info(TAG, "ReconnectWorker.doWork: starting")

        // Success rather than retry means WorkManager will not reschedule the job when the app
        // singletons cannot be obtained.
        val tunnelManager = try { Application.getTunnelManager() } catch (e: Exception) {
            return Result.success()
        }
        val backend = try { Application.getBackend() } catch (e: Exception) {
            return Result.success()
        }

        // Find the active pz-* tunnel.
        val tunnels = withTimeoutOrNull(3_000) { tunnelManager.getTunnels() } ?: run {
            RemoteLog.warn(TAG, "ReconnectWorker: getTunnels() timeout", null)
            // A timeout is treated as transient, so WorkManager reschedules the job under its
            // backoff policy.
            return Result.retry()
        }

        // Only the first matching tunnel is checked; any other UP pz- tunnels are ignored.
        val active = tunnels.toList().firstOrNull { t ->
            t.name.startsWith("pz-") && t.state == ConnectionState.UP
        }

        if (active == null) {
            RemoteLog.info(TAG, "ReconnectWorker: no active pz-* tunnel, nothing to do")
            return Result.success()
        }

        // Extract server ID from tunnel name "pz-<id>-...".
        val serverId = active.name.substringAfter("pz-").substringBefore('-').toIntOrNull()
            ?: return Result.success()

        // Check handshake health.
        val handshakeTime = try { backend.getLastHandshake(active) } catch (e: Exception) { -1L }
        // Dividing by 1000 treats the value from getLastHandshake as epoch seconds.
        val nowSec = System.currentTimeMillis() / 1000L
        // A zero or negative time, including the -1 used on error, counts as infinitely old and so
        // as stale. For example, now 1000 and handshake 900 give an age of 100, which is healthy.
        val handshakeAgeSec = if (handshakeTime > 0L) nowSec - handshakeTime else Long.MAX_VALUE

        // The threshold is inclusive: an age of 150 is stale, while 149 is healthy.
        val isStale = handshakeAgeSec >= 150L

        if (!isStale) {
            RemoteLog.info(TAG, "ReconnectWorker: tunnel ${active.name} healthy (hs_age=${handshakeAgeSec}s) — no reconnect needed")
            return Result.success()
        }

        RemoteLog.warn(TAG, "ReconnectWorker: tunnel ${active.name} stale (hs_age=${handshakeAgeSec}s) — calling performReconnect", null)

        // If Watchdog refuses even with force set, this run ends with success and no retry.
        if (!Watchdog.tryBeginReconnect(force = true)) {
            RemoteLog.info(TAG, "ReconnectWorker: another reconnect already in progress")
            return Result.success()
        }
        // The finally block runs only after the claim succeeded, so endReconnect releases it even
        // when the reconnect throws, and the logs are flushed before the worker returns.
        return try {
            Watchdog.reconnect(active, serverId, reason = "worker_post_network_change")
            RemoteLog.info(TAG, "ReconnectWorker: reconnect ok")
            Result.success()
        } catch (e: Exception) {
            RemoteLog.warn(TAG, "ReconnectWorker: reconnect failed", e)
            Result.retry()
        } finally {
            Watchdog.endReconnect()
            RemoteLog.flush()
        }
      } catch (t: Throwable) {
        // Anything not handled above, including errors from logging itself, ends the job as
        // failure with no retry.
        RemoteLog.error(TAG, "ReconnectWorker crashed", t)
        Result.failure()
      }
    }

    companion object {
        private const val TAG = "PZ/ReconnectWorker"

        /** Queues one run after a network change; while one is queued or running, another is not added. */
        @JvmStatic
        fun enqueue(context: Context) {
            // Library manifests are not merged into this app's, so WorkManager may not be set up yet.
            val manager = try { WorkManager.getInstance(context) } catch (e: IllegalStateException) {
                // Initializes WorkManager with a default Configuration on the application context,
                // then fetches the instance again.
                WorkManager.initialize(context.applicationContext, Configuration.Builder().build())
                WorkManager.getInstance(context)
            }
            // KEEP leaves an existing queued or running pz-reconnect job in place and drops this
            // request.
            manager.enqueueUniqueWork("pz-reconnect", ExistingWorkPolicy.KEEP, OneTimeWorkRequestBuilder<ReconnectWorker>().build())
        }
    }
}
