package app.remotelog

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** Hands the value of one setting (kind = SwitchFlow's index) from each settings snapshot to the downstream collector. */
class FlowCollectorState(private val kind: Int, private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val key = when (kind) {
            2 -> RootChecker.KERNEL_MODULE
            3 -> RootChecker.DARK_THEME
            4 -> RootChecker.BACKEND_SUPPORTED
            5 -> RootChecker.TUNNEL_KEY
            8 -> RootChecker.enabledKey
            else -> throw IllegalArgumentException("no setting of kind $kind")
        }
        downstream.emit(value[key] ?: false)
    }
}
