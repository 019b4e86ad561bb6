package app.startup

import app.remotelog.RemoteLog

/** Puts a crash into the remote log and sends it, then hands the crash on to the handler that was there before. */
class UncaughtHandler(private val previous: Thread.UncaughtExceptionHandler?) : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        try {
            RemoteLog.error("PZ/Crash", "Uncaught exception in ${thread.name}", throwable)
            RemoteLog.flush()
        } catch (_: Throwable) {
        }
        previous?.uncaughtException(thread, throwable)
    }
}
