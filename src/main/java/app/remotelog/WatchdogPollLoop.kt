/*
 * Runs PollLoopBody in its own scope, rethrowing cancellation and logging any other throwable
 * instead of propagating it.
 */
package app.remotelog

import kotlinx.coroutines.coroutineScope
import java.util.concurrent.CancellationException

suspend fun WatchdogPollLoop() {
    try {
        coroutineScope {
            PollLoopBody(this)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        RemoteLog.error("PZ/Watchdog", "pollLoop crashed", t)
    }
}
