package app.serverlist

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.edit
import app.remotelog.SendBooleanLambda
import org.amnezia.awg.Application

// Edits the preference store with the boolean lambda set to false.
internal suspend fun bootstrapTask() {
        // Uses the application object rather than a screen, so no fragment needs to be attached.
        @Suppress("UNCHECKED_CAST")
        Application.getDataStore().edit(SendBooleanLambda(false, null) as suspend (MutablePreferences) -> Unit)
}
