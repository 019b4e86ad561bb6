/*
 * Loads the profile into the fragment's subscription view, shows a dash when loading fails, and
 * hides the progress bar however the load ends.
 */
package app.serverlist

import android.view.View
import android.widget.ProgressBar
import kotlin.coroutines.cancellation.CancellationException
import org.amnezia.awg.api.ProfileRepository

private suspend fun profileLoadTask(
        owner: ProfileFragment,
        progressBar: ProgressBar) {
            try {
                try {
                    val ctx = owner.requireContext()
                    val profile = ProfileRepository.get(ctx)
                    owner.bindSubscription(profile)
                } catch (e: Exception) {
                    // Show a neutral placeholder instead of failing; a cancelled load just stops.
                    if (e is CancellationException) throw e
                    owner.subscriptionText?.text = "—"
                }
            } finally {
                // This runs in finally, so the spinner hides after success, failure and
                // cancellation alike.
                progressBar.visibility = View.GONE
            }
}
