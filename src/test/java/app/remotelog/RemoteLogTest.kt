/*
 * Tests RemoteLog's posting to the test host's log service. Entries must go out with their levels,
 * in order, over the non-VPN network. Only a failed connection may send a batch to the second
 * endpoint. awaitReceived flushes on each poll until the service has the message.
 */
package app.remotelog

import android.net.Network
import host.Host
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RemoteLogTest {
    private val service = Host.service()

    @Before
    fun network() {
        Host.reportNonVpnNetwork()
    }

    private fun received(message: String) = service.logEntries().filter { it["message"].asString == message }

    private fun awaitReceived(message: String) = Host.await { RemoteLog.flush(); received(message).isNotEmpty() }

    @Test
    fun entriesArePostedToTheLogEndpointOverTheNonVpnNetwork() {
        val network: Network = NonVpnNetworkState.network
        // The network's bound socket count before logging; a rise afterwards shows the post was
        // bound to that network.
        val sockets = shadowOf(network).boundSocketCount()
        RemoteLog.info("RemoteLogTest", "info entry")
        RemoteLog.warn("RemoteLogTest", "warn entry")
        RemoteLog.error("RemoteLogTest", "error entry", IllegalStateException("boom"))
        awaitReceived("error entry")
        assertEquals(listOf("INFO", "WARN", "ERROR"),
            service.logEntries().filter { it["tag"].asString == "RemoteLogTest" }.map { it["level"].asString })
        assertTrue(received("error entry")[0]["stacktrace"].asString.contains("boom"))
        assertTrue(shadowOf(network).boundSocketCount() > sockets)
    }

    @Test
    fun onlyAConnectionErrorMovesTheBatchToTheSecondHostAndABatchNoHostTakesIsDropped() {
        // With the primary marked down, the batch must arrive through the backup URL.
        service.setPrimaryDown(true)
        try {
            RemoteLog.info("RemoteLogFailover", "via backup")
            awaitReceived("via backup")
            assertEquals(service.backupUrl(), service.lastBase())
        } finally {
            service.setPrimaryDown(false)
        }
        val primary = RemoteLog.endpoints[0]
        // A local socket, on a free port, that accepts each connection and closes it at once. The
        // connection succeeds but no answer comes, so the batch must not move to the second host
        // and is dropped.
        ServerSocket(0, 5, InetAddress.getLoopbackAddress()).use { broken ->
            var accepted = 0
            thread { while (true) broken.accept().use { accepted++ } }
            RemoteLog.endpoints[0] = "http://127.0.0.1:${broken.localPort}/api/app/log"
            try {
                RemoteLog.info("RemoteLogFailover", "dropped")
                // Waits until the broken endpoint got a connection, no flush runs and nothing is
                // pending, so the batch has been settled.
                Host.await { RemoteLog.flush(); accepted > 0 && !RemoteLog.flushing.get() && RemoteLog.pending.isEmpty() }
            } finally {
                // The first endpoint is put back even if the wait fails, so later posts reach the
                // service.
                RemoteLog.endpoints[0] = primary
            }
        }
        RemoteLog.info("RemoteLogFailover", "after")
        awaitReceived("after")
        // A later entry arriving while «dropped» never does shows that the dropped batch was not
        // sent again.
        assertTrue(received("dropped").isEmpty())
    }
}
