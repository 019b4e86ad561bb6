/*
 * Runs ReconnectWorker.doWork directly, outside WorkManager. It checks that a tunnel with a recent
 * handshake is left alone and that a stale one is reconnected, with success returned both times.
 */
package org.amnezia.awg.util

import androidx.work.Data
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import app.remotelog.Tunnels
import app.remotelog.Watchdog
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.amnezia.awg.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ReconnectWorkerTest {
    private val app = RuntimeEnvironment.getApplication() as Application

    @Before
    fun signIn() = Tunnels.signedIn()

    private fun run(): Result {
        val executor = Executors.newSingleThreadExecutor()
        // WorkerParameters is built by hand with one single-thread executor; the progress and
        // foreground updaters return futures that never complete.
        val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0,
            executor, WorkManagerTaskExecutor(executor), WorkerFactory.getDefaultWorkerFactory(),
            { _, _, _ -> SettableFuture.create() }, { _, _, _ -> SettableFuture.create() })
        return runBlocking { ReconnectWorker(app, params).doWork() }
    }

    @Test
    fun reconnectsTheTunnelOnlyOnceItsHandshakeIsStale() {
        val tunnel = Tunnels.up()
        assertEquals(Result.success(), run())
        // A fresh handshake triggers nothing, so Watchdog.lastTriggerMillis stays 0.
        assertEquals(0L, Watchdog.lastTriggerMillis)
        Tunnels.stale(tunnel)
        assertEquals(Result.success(), run())
        // After the handshake is made stale, the same run reconnects the tunnel, so its handshake
        // is under 10 seconds old.
        assertTrue(Tunnels.age(tunnel) < 10)
    }
}
