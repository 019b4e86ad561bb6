/*
 * Reads the first value SwitchFlow gives from the app's data store and sets app-wide night mode to
 * YES when it is true, otherwise to NO.
 */
package app.vpn.service

import androidx.appcompat.app.AppCompatDelegate
import org.amnezia.awg.Application as App
import app.remotelog.SwitchFlow
import kotlinx.coroutines.flow.first

internal suspend fun checkConnectionHealth() {
    val store = App.getDataStore()
    val darkTheme = SwitchFlow(store.data, 3).first()
    AppCompatDelegate.setDefaultNightMode(
        if (darkTheme) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO
    )
}
