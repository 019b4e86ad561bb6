/*
 * Fills the subscription label from the profile. A free-forever profile shows green, and a missing
 * or past end date shows the red "expired" text. A future end date shows a grey "until dd.MM.yyyy"
 * line. Any exception leaves the label as it was.
 */
package app.serverlist

import android.view.View
import android.widget.TextView
import ru.podzamkom.android.R

internal suspend fun ServerListFragment.updateSubscriptionInfo(textView: TextView) {
    try {
        val profile = org.amnezia.awg.api.ProfileRepository.get(requireContext())
        // The profile load can outlast the fragment, so the function stops once it is detached.
        if (!isAdded) return
        if (profile.freeForever == true) {
            textView.text = getString(R.string.profile_subscription_free)
            textView.setTextColor(0xFF4CAF50.toInt())
            textView.visibility = View.VISIBLE
            return
        }
        val endStr = profile.subscriptionEnd
        if (endStr != null) {
            val inputFmt = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US)
            val outputFmt = java.text.SimpleDateFormat("dd.MM.yyyy", java.util.Locale("ru"))
            // Only the first 19 characters are parsed, the length of the input pattern, so
            // anything after the seconds is dropped. The time is read in the device's default time
            // zone.
            val endDate = inputFmt.parse(endStr.take(19))
            if (endDate != null && endDate.before(java.util.Date())) {
                textView.text = getString(R.string.servers_subscription_expired)
                textView.setTextColor(0xFFFF6B6B.toInt())
            } else if (endDate != null) {
                textView.text = getString(R.string.servers_subscription_until, outputFmt.format(endDate))
                textView.setTextColor(0xFF8899AA.toInt())
            }
            textView.visibility = View.VISIBLE
        } else {
            textView.text = getString(R.string.servers_subscription_expired)
            textView.setTextColor(0xFFFF6B6B.toInt())
            textView.visibility = View.VISIBLE
        }
    } catch (_: Exception) {}
}
