package app.serverlist

import app.remotelog.UpdateChecker
import app.service.MultiLambda
import org.amnezia.awg.api.VersionInfo

suspend fun ServerListFragment.updateCheckCoroutine() {
    try {
        @Suppress("UNCHECKED_CAST")
        UpdateChecker.checkForUpdate(requireContext(), MultiLambda(4, this) as (Boolean, VersionInfo?) -> Unit)
    } catch (_: Exception) {
        // On failure, null is passed to showUpdateInfo, but only when isAdded holds.
        if (isAdded) showUpdateInfo(null)
    }
}
