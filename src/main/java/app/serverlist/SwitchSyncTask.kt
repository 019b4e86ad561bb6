package app.serverlist

import app.remotelog.SwitchFlow
import com.google.android.material.materialswitch.MaterialSwitch
import kotlinx.coroutines.flow.firstOrNull
import org.amnezia.awg.Application

// Shows the stored value before wiring the listener; any failure shows the switch as off.
internal suspend fun switchSyncTask(toggle: MaterialSwitch, owner: ProfileFragment) {
    val enabled = try {
        val store = Application.getDataStore()
        // An empty flow also counts as off.
        SwitchFlow(store.data, 8).firstOrNull() ?: false
    } catch (e: Exception) {
        false
    }
    // The listener is not yet attached, so setting this initial value cannot trigger it.
    toggle.isChecked = enabled
    toggle.setOnCheckedChangeListener(BiometricSwitchListener(owner, toggle))
}
