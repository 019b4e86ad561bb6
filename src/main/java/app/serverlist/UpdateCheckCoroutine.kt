package app.serverlist

import app.remotelog.UpdateChecker
import app.service.MultiLambda

suspend fun ServerListFragment.updateCheckCoroutine() {
    try {
        UpdateChecker.checkForUpdate(M(), MultiLambda(4, this))
    } catch (_: Exception) {
        // On failure, null is passed to showUpdateInfo, but only when s() holds.
        if (s()) showUpdateInfo(null)
    }
}
