/*
 * Signs in with the given credentials, saves the returned session off the main thread, and on
 * success asks the hosting AuthActivity to move to the main screen. Failures show a message in
 * errorView: the server's own text for API errors, a fixed string when saving fails, and a generic
 * network string otherwise.
 */
package app.serverlist

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.amnezia.awg.activity.AuthActivity
import org.amnezia.awg.api.ApiClient
import org.amnezia.awg.api.LoginRequest
import org.amnezia.awg.api.TokenManager
import ru.podzamkom.android.R

suspend fun LoginFragment.loginCoroutine(
    username: String,
    password: String,
    errorView: TextView,
    loginButton: MaterialButton,
    progressBar: ProgressBar
) {
    try {
        // requireContext throws IllegalStateException if the fragment is detached, and the generic
        // Exception handler below catches it.
        val resp = ApiClient.login(requireContext(), LoginRequest(username, password))
        val encrypted = TokenManager.getInstance(requireContext())
        @Suppress("UNCHECKED_CAST")
        val saved = withContext(Dispatchers.IO, SaveSessionCoroutine(encrypted, resp, null) as suspend CoroutineScope.() -> Boolean)
        // A failed save returns before navigation, but finally below still runs.
        if (!saved) {
            errorView.text = "\u0411\u0435\u0437\u043e\u043f\u0430\u0441\u043d\u043e\u0435 \u0445\u0440\u0430\u043d\u0438\u043b\u0438\u0449\u0435 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u043e. \u041e\u0431\u043d\u043e\u0432\u0438\u0442\u0435 Android \u0438\u043b\u0438 \u043e\u0447\u0438\u0441\u0442\u0438\u0442\u0435 \u0434\u0430\u043d\u043d\u044b\u0435 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f."
            errorView.visibility = View.VISIBLE
            return
        }
        (activity as? AuthActivity)?.goToMain()
    } catch (e: ApiClient.ApiException) {
        // errorMessage from the server is preferred, with a fixed string when it is null.
        errorView.text = e.errorMessage ?: "\u041d\u0435\u0432\u0435\u0440\u043d\u043e\u0435 \u0438\u043c\u044f \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044f \u0438\u043b\u0438 \u043f\u0430\u0440\u043e\u043b\u044c"
        errorView.visibility = View.VISIBLE
    } catch (e: Exception) {
        android.util.Log.e("PZ/Login", "Login failed", e)
        errorView.text = getString(R.string.error_network)
        errorView.visibility = View.VISIBLE
    } finally {
        // This runs on every path, including the early return, so the button is re-enabled and the
        // progress bar hidden after any outcome.
        loginButton.isEnabled = true
        progressBar.visibility = View.GONE
    }
}
