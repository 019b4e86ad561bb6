package app.serverlist

import app.remotelog.Watchdog

/**
 * Both exceptions are swallowed, so a caller never sees a failure from either step.
 */
internal suspend fun foregroundTasks(fragment: ServerListFragment) {
        // Each step runs on its own; a failure in one does not stop the other.
        try {
                Watchdog.onForeground()
        } catch (e: Exception) {
        }
        try {
                fragment.requestBatteryExemption()
        } catch (e: Exception) {
        }
}
