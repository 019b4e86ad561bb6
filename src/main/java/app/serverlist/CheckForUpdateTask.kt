package app.serverlist

import app.remotelog.UpdateChecker
import com.google.android.material.button.MaterialButton

// Checks for an update, handing the result back to the fragment and its button.
internal suspend fun checkForUpdateTask(
        owner: ProfileFragment,
        button: MaterialButton) {
            // requireContext throws when the fragment is detached, and nothing here catches it.
            UpdateChecker.checkForUpdate(owner.requireContext(), ForceUpdateCallback(owner, button))
}
