/*
 * Watches one DownloadManager download from a coroutine, polling its status every 15 seconds until
 * it has failed, succeeded or returns -1, then unregistering the given receiver. The AtomicBoolean
 * is shared with whoever else holds it: whichever side first flips it from false to true does the
 * unregister, and a flag already set stops polling at the next wake-up. If the 30-minute deadline
 * passes while the download is still pending, the watchdog also removes the download.
 */
package app.remotelog

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.util.concurrent.atomic.AtomicBoolean

/** DownloadManager's status column for the download, or -1 when it cannot be read. */
internal fun queryDownloadStatus(manager: DownloadManager, id: Long) = QueryDownloadStatus(manager, id, null).invokeSuspend(Unit) as Int

/**
 * DownloadWatchdog
 *
 * Polls a pending download every 15 seconds and unregisters its receiver once the
 * download has ended, or after 30 minutes at the latest.
 */
class DownloadWatchdog(
    private val done: AtomicBoolean,
    private val context: Context,
    private val receiver: BroadcastReceiver,
    private val downloadId: Long,
    private val downloadManager: DownloadManager
) {
    /**
     * Run watchdog check loop.
     */
    suspend fun run() {
        val watchdogStart = System.currentTimeMillis()
        // 30 * 60 * 1000 = 1,800,000 ms, so with 15-second sleeps the polling wakes about 120
        // times at most.
        val watchdogDeadline = watchdogStart + 30 * 60 * 1000L
        if (System.currentTimeMillis() >= watchdogDeadline) {
            unregisterOnTimeout()
            return
        } else {
            delay(15_000)
            if (done.get()) {
                return
            }
            // The status query runs on the IO dispatcher so the DownloadManager lookup does not
            // block the caller's dispatcher.
            val status = withContext(Dispatchers.IO) {
                queryDownloadStatus(downloadManager, downloadId)
            }
            if (status == DownloadManager.STATUS_FAILED ||
                status == DownloadManager.STATUS_SUCCESSFUL ||
                status == -1
            ) {
                // compareAndSet lets only the side that wins the flag unregister; unregister
                // failures are swallowed so the log line still runs.
                if (done.compareAndSet(false, true)) {
                    try { context.unregisterReceiver(receiver) } catch (_: Throwable) {}
                        RemoteLog.info(
                            "PZ/UpdateChecker",
                            "watchdog unregister, downloadId=$downloadId status=$status"
                        )
                }
                return
            }
        }
        while (System.currentTimeMillis() < watchdogDeadline) {
            delay(15_000)
            if (done.get()) return
            val status = withContext(Dispatchers.IO) {
                queryDownloadStatus(downloadManager, downloadId)
            }
            if (status == DownloadManager.STATUS_FAILED ||
                status == DownloadManager.STATUS_SUCCESSFUL ||
                status == -1
            ) {
                if (done.compareAndSet(false, true)) {
                    try {
                        context.unregisterReceiver(receiver)
                    } catch (_: Throwable) {
                    }
                        RemoteLog.info(
                            "PZ/UpdateChecker",
                            "watchdog unregister, downloadId=$downloadId status=$status"
                        )
                }
                return
            }
        }
        // Reached only when the deadline has passed with the download still pending and done never
        // set.
        unregisterOnTimeout()
    }

    /**
     * Handle timeout case: unregister receiver and remove download.
     */
    private fun unregisterOnTimeout() {
        if (done.compareAndSet(false, true)) {
            try {
                context.unregisterReceiver(receiver)
            } catch (_: Throwable) {
            }
                RemoteLog.warn(
                    "PZ/UpdateChecker",
                    "watchdog timeout-unregister after 30m, downloadId=$downloadId"
                )
            // Best-effort removal of the unfinished download
            try {
                // Removal is attempted only by the side that won the flag, after the receiver has
                // been unregistered.
                downloadManager.remove(downloadId)
            } catch (_: Throwable) {
            }
        }
    }
}
