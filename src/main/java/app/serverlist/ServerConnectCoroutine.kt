package app.serverlist

import android.widget.Toast
import org.amnezia.awg.api.ServerInfo
import ru.podzamkom.android.R

suspend fun ServerListFragment.serverConnectCoroutine(server: ServerInfo) {
    // When tryLock() is false, show a toast and skip the connect.
    if (!stateHolder.tryLock()) {
        if (isAdded) Toast.makeText(context, getString(R.string.server_busy), Toast.LENGTH_SHORT).show()
        return
    }
    try {
        connectToServer(server, emptySet())
    } finally {
        // unlock(null) runs even if connectToServer throws.
        stateHolder.unlock(null)
    }
}
