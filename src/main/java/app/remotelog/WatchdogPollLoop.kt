package app.remotelog

import kotlinx.coroutines.coroutineScope
import java.util.concurrent.CancellationException

suspend fun WatchdogPollLoop() {
    try {
        val m = Watchdog
        coroutineScope {
            PollLoopBody(this)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        val log = RemoteLog.endpoints
        RemoteLog.error("PZ/Watchdog", "pollLoop crashed", t)
    }
}
