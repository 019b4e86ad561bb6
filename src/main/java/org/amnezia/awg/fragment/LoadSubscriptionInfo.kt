/*
 * Fetches the profile and sets a TextView to free-forever, an expiry date as dd.MM.yyyy, or
 * expired, each with its own text color. Any exception, including a parse failure, leaves the view
 * unchanged and hidden state untouched.
 */
package org.amnezia.awg.fragment

import android.view.View
import android.widget.TextView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.amnezia.awg.api.ApiClient

import ru.podzamkom.android.R

suspend fun ServerListFragment.loadSubscriptionInfo(tv: TextView) {
    try {
        val profile = ApiClient.getProfile(requireContext())
        // Checked after the suspending call, since the fragment may have been detached meanwhile.
        if (!isAdded) return
        if (profile.freeForever == true) {
            tv.text = getString(R.string.profile_subscription_free)
            tv.setTextColor(0xFF4CAF50.toInt())
        } else {
            val end = profile.subscriptionEnd
            if (end != null) {
                val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
                val out = SimpleDateFormat("dd.MM.yyyy", Locale("ru"))
                // Only the first 19 characters (yyyy-MM-ddTHH:mm:ss) are parsed, in the device
                // time zone; any fraction or offset after them is ignored.
                val date = sdf.parse(end.take(19))
                if (date != null && date.before(Date())) {
                    tv.text = getString(R.string.servers_subscription_expired)
                    tv.setTextColor(0xFFFF6B6B.toInt())
                } else if (date != null) {
                    tv.text = getString(R.string.servers_subscription_until, out.format(date))
                    tv.setTextColor(0xFF8899AA.toInt())
                }
            } else {
                tv.text = getString(R.string.servers_subscription_expired)
                tv.setTextColor(0xFFFF6B6B.toInt())
            }
        }
        tv.visibility = View.VISIBLE
    } catch (e: Exception) { }
}
