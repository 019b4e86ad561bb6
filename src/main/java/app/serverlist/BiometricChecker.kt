package app.serverlist

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import app.remotelog.RootChecker
import kotlinx.coroutines.flow.first
import org.amnezia.awg.Application
import ru.podzamkom.android.R

/** The biometric-lock setting as the profile's switch shows it. */
class BiometricChecker(private val context: Context) {
    /** Whether the lock is on: the stored setting, off until a prompt has succeeded. */
    suspend fun isEnabled(): Boolean = Application.getDataStore().data.first()[RootChecker.enabledKey] ?: false

    /** The switch's label, or why it cannot be used (no weak biometric and no device credential). */
    fun getStatusText(): CharSequence = context.getString(
        if (BiometricManager.from(context).canAuthenticate(BIOMETRIC_WEAK or DEVICE_CREDENTIAL) == BiometricManager.BIOMETRIC_SUCCESS)
            R.string.profile_biometric
        else
            R.string.profile_biometric_unavailable
    )
}
