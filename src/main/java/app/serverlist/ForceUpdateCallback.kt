package app.serverlist

import android.widget.Toast
import app.remotelog.UpdateChecker
import com.google.android.material.button.MaterialButton
import org.amnezia.awg.api.VersionInfo
import ru.podzamkom.android.R

/**
 * Result of the profile's update check: a newer version opens the update dialog (forced below
 * min_supported), otherwise the app says it is up to date. The button is restored either way.
 */
class ForceUpdateCallback(
    private val owner: ProfileFragment,
    private val button: MaterialButton,
) : (Boolean, VersionInfo?) -> Unit {
    override fun invoke(hasUpdate: Boolean, info: VersionInfo?) {
        button.isEnabled = true
        button.setText(R.string.profile_update_check)
        if (!owner.isAdded) return
        if (hasUpdate && info != null) {
            UpdateChecker.showUpdateDialog(owner.requireContext(), info)
        } else {
            Toast.makeText(owner.requireContext(), R.string.update_none, Toast.LENGTH_SHORT).show()
        }
    }
}
