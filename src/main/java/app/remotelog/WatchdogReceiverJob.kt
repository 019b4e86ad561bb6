/*
 * Runs one Watchdog alarm tick and then rearms the alarm unless onAlarmTick returned false. If the
 * tick throws, the exception is logged and the alarm is still rearmed.
 */
package app.remotelog

import android.content.BroadcastReceiver
import android.content.Context

/**
 * Job that handles AlarmManager tick for Watchdog.
 */
class WatchdogReceiverJob(
    private val context: Context,
    private val pendingResult: BroadcastReceiver.PendingResult
) {
    /**
     * Run the watchdog tick job.
     */
    suspend fun run() {
        var reschedule = true
        try {
            if (!Watchdog.onAlarmTick()) {
                reschedule = false
            }
        } catch (e: Exception) {
            RemoteLog.warn("PZ/Watchdog", "alarm receiver crashed", e)
        } finally {
            if (reschedule) {
                try {
                    Watchdog.scheduleAlarm(context)
                } catch (_: Exception) {
                }
            }
            // finish runs in finally on every path, so the broadcast's PendingResult is released
            // even when scheduling throws.
            finishResult()
        }
    }
    
    /**
     * Finish PendingResult safely.
     */
    private fun finishResult() {
        try {
            pendingResult.finish()
        } catch (_: Exception) {
        }
    }
}
