/*
 * Shows the signed-in user's profile screen: a one-letter avatar, the name, the app version, the
 * subscription status from the API, and buttons for payment, update check and logout.
 * onViewCreated loads the profile once behind a progress bar. While the fragment is resumed, a
 * loop fetches it again every ten seconds. Both paths call updateSubscriptionUI, which writes to
 * the subscriptionText and paymentButton fields set in onViewCreated. Logout asks for confirmation
 * first, then clears the token and opens the auth screen.
 */
package org.amnezia.awg.fragment

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.amnezia.awg.activity.AuthActivity
import org.amnezia.awg.activity.MainActivity
import org.amnezia.awg.api.ApiClient
import org.amnezia.awg.api.ProfileResponse
import org.amnezia.awg.api.TokenManager
import org.amnezia.awg.api.VersionInfo
import app.remotelog.UpdateChecker
import ru.podzamkom.android.R

class ProfileFragment : Fragment() {

    /**
     * Holds the fragment, not the activity, so the activity is read at click time; if the fragment
     * is detached or the host is not MainActivity, the click does nothing.
     */
    private class LogoutClickListener(private val fragment: ProfileFragment) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            val mainActivity = fragment.activity as? MainActivity
            mainActivity?.let {
                TokenManager.getInstance(it).clearToken()
                val intent = Intent(it, AuthActivity::class.java)
                // NEW_TASK with CLEAR_TASK drops the existing back stack, so Back from the auth
                // screen cannot return here; finish() also ends the current activity.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                it.startActivity(intent)
                it.finish()
            }
        }
    }

    /**
     * Kept as fields because updateSubscriptionUI also runs from the polling loop, long after
     * onViewCreated has returned.
     */
    private var subscriptionText: TextView? = null
    private var paymentButton: MaterialButton? = null
    private var pollingJob: Job? = null
    /**
     * Set only when a check reports an update; read when the button already shows the install
     * label.
     */
    private var updateInfo: VersionInfo? = null

    override fun onPause() {
        super.onPause()
        // Stops polling while paused; onResume starts a new job each time.
        pollingJob?.cancel()
    }

    override fun onResume() {
        super.onResume()
        // Поллинг профиля каждые 10 сек, пока фрагмент на экране
        pollingJob = viewLifecycleOwner.lifecycleScope.launch {
            while (isActive) {
                delay(10_000)
                // Failures are ignored so one bad request does not end the loop; the next try
                // comes ten seconds later. The isAdded check skips UI updates once the fragment is
                // detached.
                try {
                    val profile = ApiClient.getProfile(requireContext())
                    if (isAdded) updateSubscriptionUI(profile)
                } catch (_: Exception) { }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val avatar = view.findViewById<TextView>(R.id.avatar)
        val usernameText = view.findViewById<TextView>(R.id.username_text)
        subscriptionText = view.findViewById(R.id.subscription_text)
        val versionText = view.findViewById<TextView>(R.id.version_text)
        val updateButton = view.findViewById<MaterialButton>(R.id.update_button)
        val logoutButton = view.findViewById<MaterialButton>(R.id.logout_button)
        paymentButton = view.findViewById(R.id.payment_button)
        val progress = view.findViewById<ProgressBar>(R.id.progress)

        val tokenManager = TokenManager.getInstance(requireContext())
        // With no stored name the avatar and name show "?".
        val username = tokenManager.username ?: "?"

        avatar.text = username.first().uppercase()
        usernameText.text = username

        // The same literal appears in the "latest version" label set after an update check.
        val currentVersion = "1.1.1"
        versionText.text = getString(R.string.profile_version, currentVersion)

        // Загрузка подписки
        progress.visibility = View.VISIBLE
        // On failure the status shows a dash; finally hides the progress bar after success or
        // failure.
        lifecycleScope.launch {
            try {
                val profile = ApiClient.getProfile(requireContext())
                updateSubscriptionUI(profile)
            } catch (e: Exception) {
                subscriptionText?.text = "—"
            } finally {
                progress.visibility = View.GONE
            }
        }

        paymentButton?.setOnClickListener {
            // Opens the payment page in a browser, with the stored username as a query parameter.
            val url = "https://vpn.example/payment?username=$username"
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }

        updateButton.setOnClickListener {
            // The button label doubles as state: if it reads "install", the stored update is
            // shown; otherwise a new check starts.
            if (updateButton.text == getString(R.string.profile_update_install)) {
                updateInfo?.let { UpdateChecker.showUpdateDialog(requireContext(), it) }
                return@setOnClickListener
            }
            // Disabled during the check so taps cannot start overlapping checks; both outcomes
            // enable it again.
            updateButton.isEnabled = false
            updateButton.text = getString(R.string.profile_update_checking)
            lifecycleScope.launch {
                UpdateChecker.checkForUpdate(requireContext()) { hasUpdate: Boolean, info: VersionInfo? ->
                    activity?.runOnUiThread {
                        if (hasUpdate) {
                            updateInfo = info
                            updateButton.text = getString(R.string.profile_update_install)
                            Toast.makeText(requireContext(),
                                "Найдена новая версия ${info?.version}", Toast.LENGTH_LONG).show()
                        } else {
                            updateButton.text = getString(R.string.profile_update_btn, "1.1.1")
                            Toast.makeText(requireContext(),
                                "Установлена последняя версия", Toast.LENGTH_SHORT).show()
                        }
                        updateButton.isEnabled = true
                    }
                }
            }
        }

        logoutButton.setOnClickListener {
            AlertDialog.Builder(requireContext())
                .setTitle(R.string.logout_confirm_title)
                .setMessage(R.string.logout_confirm_message)
                .setPositiveButton(R.string.logout_confirm_yes, LogoutClickListener(this@ProfileFragment))
                .setNegativeButton(R.string.logout_confirm_no, null)
                .show()
        }
    }

    private fun updateSubscriptionUI(profile: ProfileResponse) {
        // Compared with true, so a null freeForever counts as not free.
        subscriptionText?.text = if (profile.freeForever == true) {
            getString(R.string.profile_subscription_free)
        } else {
            val end = profile.subscriptionEnd
            if (end != null) {
                val formatted = try {
                    val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
                    val out = SimpleDateFormat("dd.MM.yy", Locale("ru"))
                    // Keeps the first 19 characters, the length of the pattern, so trailing
                    // fractions or a zone are cut off; any string that still fails to parse is
                    // shown as it came.
                    val date = iso.parse(end.take(19))
                    if (date != null) out.format(date) else end
                } catch (_: Exception) { end }
                getString(R.string.profile_subscription_active, formatted)
            } else {
                getString(R.string.profile_subscription_expired)
            }
        }
        // This method only ever shows the button; it never hides it again.
        if (profile.freeForever != true) {
            paymentButton?.visibility = View.VISIBLE
        }
    }
}
