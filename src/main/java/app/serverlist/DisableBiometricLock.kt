package app.serverlist

import app.remotelog.SendBooleanLambda
import app.remotelog.RootChecker

// Edits the preference store with the boolean lambda set to false.
internal suspend fun disableBiometricLock() {
        // Uses the application object rather than a screen, so no fragment needs to be attached.
        RootChecker.edit(SendBooleanLambda(false, null))
}
