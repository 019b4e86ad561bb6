/*
 * Fetches the invite list, hands it to the fragment's adapter and shows the empty view only for an
 * empty list; on failure a toast appears and the old list and empty view stay as they were.
 */
package app.serverlist

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import org.amnezia.awg.api.ApiClient
import ru.podzamkom.android.R

class LoadInvitesCoroutine(private val fragment: InvitesFragment, private val emptyView: TextView, private val progressBar: ProgressBar) {
    suspend operator fun invoke() {
        try {
            val list = ApiClient.getInvites(fragment.requireContext())
            fragment.adapter.submitList(list)
            emptyView.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        } catch (e: Exception) {
            Toast.makeText(fragment.activity, fragment.getString(R.string.error_network), Toast.LENGTH_SHORT).show()
        } finally {
            // In finally so the spinner is hidden after success and failure alike.
            progressBar.visibility = View.GONE
        }
    }
}
