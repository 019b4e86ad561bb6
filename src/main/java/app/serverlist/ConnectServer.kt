/*
 * Runs a connect only while holding the state lock, showing a busy toast instead when the lock is
 * already taken.
 */
package app.serverlist

import android.widget.Toast
import org.amnezia.awg.api.ServerInfo
import ru.podzamkom.android.R

internal suspend fun ServerListFragment.connectServer(info: ServerInfo) {
    if (!stateHolder.tryLock()) {
        if (isAdded) Toast.makeText(context, getString(R.string.server_busy), Toast.LENGTH_SHORT).show()
        return
    }
    try {
        connectToServer(info, emptySet())
    } finally {
        // Releasing in finally frees the lock even when the connect throws or is cancelled.
        stateHolder.unlock(null)
    }
}
