package org.amnezia.awg.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.remotelog.WatchdogReceiverJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.amnezia.awg.Application

/** The Watchdog's 12-minute alarm: runs the tick off the main thread and keeps the broadcast alive until it ends. */
class WatchdogAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val pendingResult = goAsync()
        Application.get().appScope.launch(Dispatchers.IO) {
            WatchdogReceiverJob(context.applicationContext, pendingResult).run()
        }
    }
}
