/*
 * Sends the registration request and, on success, adds a dialog fragment carrying the password
 * returned by the server under the "password" argument. API errors show the server's message,
 * other failures a network error, and a cancellation is rethrown unchanged. In every case the
 * finally block re-enables the register button and hides the spinner.
 */
package app.serverlist

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import kotlin.coroutines.cancellation.CancellationException
import org.amnezia.awg.api.ApiClient
import org.amnezia.awg.api.RegisterRequest
import ru.podzamkom.android.R

class RegisterCoroutine(private val fragment: RegisterFragment, private val email: String, private val password: String, private val errorText: TextView, private val registerButton: MaterialButton, private val progressBar: ProgressBar) {
    suspend operator fun invoke() {
        try {
            val response = ApiClient.register(fragment.requireContext(), RegisterRequest(email, password))
            val pwd = response.password
            val dialog = PasswordWarningDialogFragment().apply {
                arguments = Bundle().apply { putString("password", pwd) }
            }
            // The account exists now: its one-time password is shown even if the app went to the
            // background meanwhile (the dialog then appears on return).
            fragment.parentFragmentManager.beginTransaction().add(dialog, "password_warning").commitAllowingStateLoss()
        } catch (e: ApiClient.ApiException) {
            // With no message from the server, the generic register error is shown, filled with an
            // empty string.
            errorText.text = e.errorMessage ?: fragment.getString(R.string.register_error, "")
            errorText.visibility = View.VISIBLE
        } catch (e: Exception) {
            // A cancelled request is no network error.
            if (e is CancellationException) throw e
            errorText.text = fragment.getString(R.string.error_network)
            errorText.visibility = View.VISIBLE
        } finally {
            // Runs on success, error and cancellation alike, so the button is never left disabled.
            registerButton.isEnabled = true
            progressBar.visibility = View.GONE
        }
    }
}
