/*
 * Registers an account from an invite code passed in the fragment arguments and a username typed
 * on screen. A click on the register button locks the form, then a coroutine calls
 * ApiClient.register. Success opens a dialog carrying the returned password, an ApiException shows
 * the server's message, and any other failure shows a network error. The form is unlocked again
 * after every outcome.
 */
package org.amnezia.awg.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import app.serverlist.PasswordWarningDialogFragment
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch
import org.amnezia.awg.api.ApiClient
import org.amnezia.awg.api.RegisterRequest
import ru.podzamkom.android.R

class RegisterFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_register, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A missing argument becomes an empty code, and the request is still sent with it.
        val inviteCode = arguments?.getString("invite_code") ?: ""
        val usernameInput = view.findViewById<TextInputEditText>(R.id.username_input)
        val registerButton = view.findViewById<MaterialButton>(R.id.register_button)
        val errorText = view.findViewById<TextView>(R.id.error_text)
        val progress = view.findViewById<ProgressBar>(R.id.progress)

        registerButton.setOnClickListener {
            // Surrounding whitespace is dropped, so "  bob " is sent as "bob"; an empty field
            // sends an empty username with no local check.
            val username = usernameInput.text?.toString()?.trim() ?: ""
            errorText.visibility = View.GONE
            // Disabling the button stops repeated clicks from starting a second request while one
            // is running.
            registerButton.isEnabled = false
            progress.visibility = View.VISIBLE

            // The coroutine belongs to the fragment's lifecycleScope, so it is cancelled when the
            // fragment is destroyed.
            lifecycleScope.launch {
                try {
                    val response = ApiClient.register(requireContext(), RegisterRequest(inviteCode, username))
                    // The account exists now: its one-time password is shown even if the app went to
                    // the background meanwhile (the dialog then appears on return).
                    PasswordWarningDialogFragment().apply { arguments = Bundle().apply { putString("password", response.password) } }
                        .let { parentFragmentManager.beginTransaction().add(it, "password_warning").commitAllowingStateLoss() }
                } catch (e: ApiClient.ApiException) {
                    // When the exception carries no message, the register_error string is shown,
                    // formatted with an empty argument.
                    errorText.text = e.errorMessage ?: getString(R.string.register_error, "")
                    errorText.visibility = View.VISIBLE
                } catch (e: Exception) {
                    // Any other failure is reported as a network error; a cancelled request is not one.
                    if (e is CancellationException) throw e
                    errorText.text = getString(R.string.error_network)
                    errorText.visibility = View.VISIBLE
                } finally {
                    // Restore the form whether registration succeeded or not
                    registerButton.isEnabled = true
                    progress.visibility = View.GONE
                }
            }
        }
    }
}
