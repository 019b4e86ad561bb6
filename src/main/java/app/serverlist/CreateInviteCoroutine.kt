/*
 * Creates a named invite through the API client; on success it hands off to the invite loader, and
 * on any failure it only shows a short network-error toast, leaving the list untouched.
 */
package app.serverlist

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.amnezia.awg.api.ApiClient
import org.amnezia.awg.api.CreateInviteRequest
import ru.podzamkom.android.R

class CreateInviteCoroutine(private val fragment: InvitesFragment, private val name: String, private val progressBar: ProgressBar, private val emptyView: TextView) {
    suspend operator fun invoke() {
        try {
            ApiClient.createInvite(fragment.requireContext(), CreateInviteRequest(name))
            // Reload the list so the new invite shows up
            progressBar.visibility = View.VISIBLE
            // Launched, not awaited, so this call returns at once; the loader hides the progress
            // bar shown above when it finishes.
            fragment.lifecycleScope.launch { LoadInvitesCoroutine(fragment, emptyView, progressBar)() }
        } catch (e: Exception) {
            Toast.makeText(fragment.activity, fragment.getString(R.string.error_network), Toast.LENGTH_SHORT).show()
        }
    }
}
