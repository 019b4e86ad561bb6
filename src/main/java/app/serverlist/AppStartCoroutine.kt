package app.serverlist

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.edit
import app.remotelog.BooleanEmitter
import org.amnezia.awg.Application

suspend fun appStartCoroutine(manual: Boolean) {
    // manual is passed unchanged into BooleanEmitter. This function adds no logic.
    @Suppress("UNCHECKED_CAST")
    Application.getDataStore().edit(BooleanEmitter(manual, null) as suspend (MutablePreferences) -> Unit)
}
