package app.remotelog

import android.content.Context
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import org.amnezia.awg.Application

/** Other names for these settings: the servers tab's connection settings, the tunnel manager's keys. */
typealias ConnectionPrefs = RootChecker
typealias LogRepository = RootChecker

/**
 * The app's settings in the DataStore: the flows that read them (SwitchFlow by index), the keys,
 * and the compiled edit lambdas that write them.
 */
object RootChecker {
    @JvmField val KERNEL_MODULE = booleanPreferencesKey("enable_kernel_module")
    @JvmField val DARK_THEME = booleanPreferencesKey("dark_theme")
    @JvmField val BACKEND_SUPPORTED = booleanPreferencesKey("backend_supported")
    /** Split tunnelling: true connects as "ru-direct", false as "full"; Application migrates it from the old preferences. */
    @JvmField val TUNNEL_KEY = booleanPreferencesKey("split_tunnel_russia")
    /** The biometric lock. */
    @JvmField val enabledKey = booleanPreferencesKey("biometric_lock")
    /** When the battery-optimisation prompt was last shown, epoch ms. */
    @JvmField val valueKey = longPreferencesKey("battery_prompt_shown_at")
    /** The name of the tunnel last used. */
    @JvmField val LAST_USED_TUNNEL_KEY = stringPreferencesKey("last_used_tunnel")
    /** The names of the tunnels that were up. */
    @JvmField val RUNNING_TUNNELS_KEY = stringSetPreferencesKey("running_tunnels")

    val kernelModuleEnabled: Flow<Boolean> get() = SwitchFlow(Application.getDataStore().data, 2)
    val darkTheme: Flow<Boolean> get() = SwitchFlow(Application.getDataStore().data, 3)
    val backendSupported: Flow<Boolean> get() = SwitchFlow(Application.getDataStore().data, 4)
    fun ruDirectFlow(): Flow<Boolean> = SwitchFlow(Application.getDataStore().data, 5)

    /** The key of the port that last worked for a server's interface on a kind of network. */
    @JvmStatic
    fun buildEntry(serverId: Int, interfaceName: String, network: NetworkType) =
        intPreferencesKey("preferred_port_${serverId}_${interfaceName}_$network")

    suspend fun getPreferredPort(serverId: Int, interfaceName: String, network: NetworkKey): Int? =
        Application.getDataStore().data.first()[buildEntry(serverId, interfaceName, network)]

    suspend fun savePreferredPort(serverId: Int, interfaceName: String, network: NetworkKey, port: Int) =
        edit(AuthStateEmitter(serverId, interfaceName, network, port, null))

    suspend fun clearPreferredPort(serverId: Int, interfaceName: String, network: NetworkKey) =
        edit(WriteLogEntry(serverId, interfaceName, network, null))

    suspend fun getBatteryPromptShownAt(): Long = Application.getDataStore().data.first()[valueKey] ?: 0L

    suspend fun setBatteryPromptShownAt(shownAt: Long) = edit(SendLongLambda(shownAt, null))

    // Runs a compiled edit lambda, a suspend (MutablePreferences) -> Unit, on the settings.
    @Suppress("UNCHECKED_CAST")
    internal suspend fun edit(transform: Any) {
        Application.getDataStore().edit(transform as suspend (MutablePreferences) -> Unit)
    }

    /** This install's id: made once, then kept in the app's private preferences. */
    @Synchronized
    fun deviceId(): String {
        val prefs = Application.get().getSharedPreferences("device", Context.MODE_PRIVATE)
        return prefs.getString("device_id", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("device_id", it).apply() }
    }
}
