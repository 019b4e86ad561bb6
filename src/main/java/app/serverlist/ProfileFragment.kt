/*
 * Drives the profile screen: it shows the username with its first letter, the stored split-tunnel
 * and biometric switch states, and the subscription status loaded from ProfileRepository.
 * bindSubscription turns a profile response into status text and payment button visibility through
 * the fields set in onViewCreated, so it changes nothing before the view exists. onResume drops
 * the cache, reloads, and starts a 30-second poll kept in job, which onPause cancels.
 */
package app.serverlist

import android.content.ActivityNotFoundException
import android.content.Context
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
import app.chip.ChipCheckedListener
import com.google.android.material.button.MaterialButton
import com.google.android.material.materialswitch.MaterialSwitch
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.amnezia.awg.api.ProfileRepository
import org.amnezia.awg.api.TokenManager
import ru.podzamkom.android.R

class ProfileFragment : Fragment() {

    var subscriptionText: TextView? = null
    private var paymentButton: MaterialButton? = null
    /**
     * The 30-second poll started in onResume; held so onPause can stop it.
     */
    private var job: Job? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_profile, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val avatarText = view.findViewById<TextView>(R.id.avatar)
        val usernameText = view.findViewById<TextView>(R.id.username_text)
        subscriptionText = view.findViewById(R.id.subscription_text)
        val versionText = view.findViewById<TextView>(R.id.version_text)
        val updateButton = view.findViewById<MaterialButton>(R.id.update_button)
        val logoutButton = view.findViewById<MaterialButton>(R.id.logout_button)
        paymentButton = view.findViewById(R.id.payment_button)
        val progressBar = view.findViewById<ProgressBar>(R.id.progress)
        val splitSwitch = view.findViewById<MaterialSwitch>(R.id.split_tunnel_switch)
        val biometricSwitch = view.findViewById<MaterialSwitch>(R.id.biometric_switch)
        val killSwitchButton = view.findViewById<MaterialButton>(R.id.killswitch_button)

        val tokenMgr = TokenManager.getInstance(requireContext())
        // With no stored username the screen shows "?" both as the name and as the avatar letter.
        val username = tokenMgr.getUsername() ?: "?"

        viewLifecycleOwner.lifecycleScope.launch {
            val (enabled, apps) = SplitTunnelManager.getInstance(requireContext()).getState()
            splitSwitch.isChecked = enabled
            splitSwitch.text = if (apps.isNotEmpty()) "Split tunneling (${apps.size} apps)" else getString(R.string.split_tunnel)
            // Attached after the stored state is shown, so only the user's changes are written.
            splitSwitch.setOnCheckedChangeListener(ChipCheckedListener(1, this@ProfileFragment))
        }
        viewLifecycleOwner.lifecycleScope.launch {
            val bio = BiometricChecker(requireContext())
            biometricSwitch.isChecked = bio.isEnabled()
            biometricSwitch.text = bio.getStatusText()
            switchSyncTask(biometricSwitch, this@ProfileFragment)
        }

        // Opens the system VPN settings; if starting that screen throws, the wireless settings
        // screen is opened instead, and that second call is not guarded.
        killSwitchButton.setOnClickListener {
            try {
                startActivity(android.content.Intent(android.provider.Settings.ACTION_VPN_SETTINGS))
            } catch (_: Exception) {
                startActivity(android.content.Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS))
            }
        }

        avatarText.text = username.first().uppercase()
        usernameText.text = username
        versionText.text = getString(R.string.profile_version, "1.3.24")

        // The spinner stays visible until the first profile load returns; a null response means no
        // profile was obtained, so the status reads unknown and the payment button is offered.
        progressBar.visibility = View.VISIBLE
        lifecycleScope.launch {
            val response = ProfileRepository.getProfile(requireContext())
            progressBar.visibility = View.GONE
            if (response != null) {
                bindSubscription(response)
            } else {
                subscriptionText?.text = getString(R.string.profile_subscription_unknown)
                paymentButton?.visibility = View.VISIBLE
            }
        }

        paymentButton?.setOnClickListener {
            // checkoutUrlTask opens the checkout URL (or the pricing page) and re-enables the button.
            it.isEnabled = false
            viewLifecycleOwner.lifecycleScope.launch { checkoutUrlTask(this@ProfileFragment, username, it as MaterialButton) }
        }

        updateButton.setOnClickListener {
            updateButton.isEnabled = false
            updateButton.text = getString(R.string.update_checking)
            viewLifecycleOwner.lifecycleScope.launch { checkForUpdateTask(this@ProfileFragment, updateButton) }
        }

        logoutButton.setOnClickListener {
            AlertDialog.Builder(requireContext())
                .setTitle(R.string.confirm_logout_title)
                .setMessage(R.string.confirm_logout_message)
                .setPositiveButton(R.string.confirm) { _, _ ->
                    tokenMgr.clearToken()
                    // Invalidated together with the token so the next getProfile does not reuse
                    // this account's data.
                    ProfileRepository.invalidate()
                    reEnableCalculatorIfProtectionConfigured()
                    startActivity(Intent(requireContext(), CalculatorPickerActivity::class.java))
                    // finishAffinity closes every activity of this task, so back navigation cannot
                    // return to the logged-in screens.
                    requireActivity().finishAffinity()
                }
                .setNegativeButton(R.string.no, null)
                .show()
        }
    }

    /**
     * Shows the payment link as text in a dialog; the positive button copies it to the clipboard
     * as plain text and confirms with a toast, while cancel just closes the dialog.
     */
    fun showPaymentLink(deepLink: Uri) {
        val ctx = requireContext()
        AlertDialog.Builder(ctx)
            .setTitle(R.string.profile_payment_copy_title)
            .setMessage(deepLink.toString())
            .setPositiveButton(R.string.copied) { _, _ ->
                (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager)
                    .setPrimaryClip(android.content.ClipData.newPlainText("payment url", deepLink.toString()))
                Toast.makeText(ctx, R.string.copied, Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Branches are tried in order: free-forever wins, then an end date already in the past, then
     * any other end date shown as active with day, month and two-digit year; with no end date at
     * all the subscription counts as expired.
     */
    fun bindSubscription(response: org.amnezia.awg.api.ProfileResponse) {
        val txt = subscriptionText
        if (txt != null) {
            txt.text = when {
                response.freeForever == true -> getString(R.string.profile_subscription_free)
                // An end date already past is expired, as on the servers tab.
                response.subscriptionEnd != null && runCatching {
                    // If parsing fails, runCatching yields false, so a malformed date falls
                    // through to the active branch, which then shows the raw string.
                    java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US)
                        .parse(response.subscriptionEnd.take(19))!!.before(java.util.Date())
                }.getOrDefault(false) -> getString(R.string.profile_subscription_expired)
                response.subscriptionEnd != null -> {
                    // Server sends an ISO timestamp; only the first 19 chars (no zone/fraction) are parsed
                    val formatted = try {
                        val inFmt = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US)
                        val outFmt = java.text.SimpleDateFormat("dd.MM.yy", java.util.Locale("ru"))
                        // SimpleDateFormat reads the value in the device's default time zone, so
                        // the shown day can differ from the server's calendar day near midnight.
                        val date = inFmt.parse(response.subscriptionEnd.take(19))
                        date?.let { outFmt.format(it) } ?: response.subscriptionEnd
                    } catch (_: Exception) {
                        response.subscriptionEnd
                    }
                    getString(R.string.profile_subscription_active, formatted)
                }
                else -> getString(R.string.profile_subscription_expired)
            }
        }
        val paymentBtn = paymentButton
        // The payment button is shown for every account that is not free forever, active
        // subscriptions included, and is never hidden here.
        if (response.freeForever != true && paymentBtn != null) {
            paymentBtn.visibility = View.VISIBLE
        }
    }

    override fun onResume() {
        super.onResume()
        // The cache is dropped before fetching so returning to this screen shows current server
        // data; the isAdded check skips binding if the fragment left meanwhile.
        ProfileRepository.invalidate()
        viewLifecycleOwner.lifecycleScope.launch {
            val response = ProfileRepository.getProfile(requireContext())
            if (response != null && isAdded) bindSubscription(response)
        }
        // Every 30 seconds refetches the profile but only reacts to the account becoming free
        // forever, then shows that text, hides the payment button and stops; it also stops once
        // the fragment is detached.
        job = viewLifecycleOwner.lifecycleScope.launch {
            while (true) {
                kotlinx.coroutines.delay(30_000)
                ProfileRepository.invalidate()
                val r = ProfileRepository.getProfile(requireContext())
                if (!isAdded) break
                if (r?.freeForever == true) {
                    subscriptionText?.text = getString(R.string.profile_subscription_free)
                    paymentButton?.visibility = View.GONE
                    break
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Only the poll is cancelled here; the one-off reload from onResume is not held in job.
        job?.cancel()
    }
}
