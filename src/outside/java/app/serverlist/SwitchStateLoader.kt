/*
 * Sets the switch from the first protect value, falling back to off on error, and then listens for
 * changes.
 */
package app.serverlist

import com.google.android.material.materialswitch.MaterialSwitch
import kotlinx.coroutines.flow.first
import app.remotelog.SwitchFlow

internal suspend fun ProfileFragment.loadVpnProtectState(switchView: MaterialSwitch) {
    val isOn = try {
        SwitchFlow.vpnProtectEnabled.first()
    } catch (e: Exception) {
        false
    }
    switchView.isChecked = isOn
    // The listener is attached after isChecked is set, so loading the state never calls
    // onVpnProtectToggled.
    switchView.setOnCheckedChangeListener { _, checked ->
        onVpnProtectToggled(checked)
    }
}
