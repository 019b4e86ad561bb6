package app.serverlist

import app.remotelog.SwitchFlow
import com.google.android.material.materialswitch.MaterialSwitch
import core.App
import filestore.FileStore
import kotlinx.coroutines.flow.firstOrNull
import prefstore.StoreWrapper

// Shows the stored value before wiring the listener; any failure shows the switch as off.
private suspend fun switchSyncTask(toggle: MaterialSwitch, owner: ProfileFragment) {
    val enabled = try {
        // A failed cast throws, which the catch turns into off.
        val store = (App.getApp() as StoreWrapper).delegate as FileStore
        // An empty flow also counts as off.
        SwitchFlow(store.data, 8).firstOrNull() ?: false
    } catch (e: Exception) {
        false
    }
    // The listener is not yet attached, so setting this initial value cannot trigger it.
    toggle.isChecked = enabled
    toggle.setOnCheckedChangeListener(BiometricSwitchListener(owner, toggle))
}
