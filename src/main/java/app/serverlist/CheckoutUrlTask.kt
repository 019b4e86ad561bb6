/*
 * Opens a payment page from the profile screen: it asks the API for a checkout URL, falls back to
 * a pricing URL carrying the URL-encoded email, re-enables the button, then starts a view intent
 * or shows the link in the fragment.
 */
package app.serverlist

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import app.remotelog.RemoteLog
import com.google.android.material.button.MaterialButton
import java.net.URLEncoder
import kotlin.coroutines.cancellation.CancellationException
import org.amnezia.awg.api.ApiClient
import ru.podzamkom.android.R

internal suspend fun checkoutUrlTask(
        owner: ProfileFragment,
        email: String,
        button: MaterialButton) {
            // Primary: ask the API for a checkout URL.
            // Fallback: the public pricing page.
            val url = try {
                ApiClient.checkoutInit(owner.requireContext()).url
            } catch (e: Exception) {
                // Cancellation is rethrown so a cancelled coroutine stops instead of opening the
                // fallback page.
                if (e is CancellationException) throw e
                RemoteLog.warn("PZ/Profile", "checkout init failed, opening the pricing page", e)
                "https://shop.example/pricing.php?u=" + URLEncoder.encode(email, "UTF-8")
            }
            button.isEnabled = true
            // A detached fragment cannot call startActivity, so it skips opening the page.
            if (owner.isAdded) {
                    try {
                            owner.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } catch (e: ActivityNotFoundException) {
                            owner.showPaymentLink(Uri.parse(url))
                    }
            }
}
