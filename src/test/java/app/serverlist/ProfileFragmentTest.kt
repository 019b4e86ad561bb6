/*
 * Exercises the profile tab of the main screen under Robolectric: the account and subscription
 * lines, payment, downloading and installing an app update, split tunnelling, the biometric lock
 * and the kill-switch shortcut. open signs a user in through the token store, builds the main
 * screen, selects the profile tab and waits until its progress view is gone, so each test starts
 * from a loaded tab. Intents the code starts are read from the application shadow. Dialogs are
 * caught by comparing the latest dialog before and after a click. One test lowers the service's
 * token lifetime and puts it back in a finally block.
 */
package app.serverlist

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import app.remotelog.RootChecker
import app.remotelog.UpdateChecker
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.materialswitch.MaterialSwitch
import host.Downloads
import host.Host
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.amnezia.awg.activity.MainActivity
import org.amnezia.awg.api.ApiClient
import org.amnezia.awg.api.ProfileRepository
import org.amnezia.awg.api.TokenManager
import org.amnezia.awg.api.VersionInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ru.podzamkom.android.R

@RunWith(RobolectricTestRunner::class)
class ProfileFragmentTest {
    private val app = RuntimeEnvironment.getApplication()
    private val service = Host.service()

    /** The profile tab of a signed-in user, once its profile request has ended. */
    private fun open(user: String): ProfileFragment {
        TokenManager.getInstance(app).saveToken(service.tokenFor(user))
        TokenManager.getInstance(app).saveUsername(user)
        // Invalidating the shared repository makes the tab request the profile of the user just
        // saved, not reuse one loaded earlier.
        ProfileRepository.invalidate()
        // No battery prompt from the servers tab: the dialogs looked at here are the profile's.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        Host.reportNonVpnNetwork()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.await { activity.findViewById<View>(R.id.main_content).visibility == View.VISIBLE }
        // Selecting the profile item is expected to show the fragment tagged tab_profile, which
        // the next line looks up.
        activity.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.nav_profile
        val tab = activity.supportFragmentManager.findFragmentByTag("tab_profile") as ProfileFragment
        // The progress view turning GONE marks the end of the profile request, after which the
        // fields hold their final text.
        Host.await { tab.view(R.id.progress).visibility == View.GONE }
        return tab
    }

    private fun ProfileFragment.view(id: Int): View = requireView().findViewById(id)

    private fun ProfileFragment.text(id: Int) = (view(id) as TextView).text.toString()

    /**
     * getNextStartedActivity removes the intent it returns, so each call sees the next launch, and
     * a later call with nothing new started returns null.
     */
    private fun started(): Intent? = shadowOf(app).nextStartedActivity

    /** Clicks the view, then returns the dialog that it shows. */
    private fun dialogAfter(click: () -> Unit): AlertDialog {
        // Remembering the previous dialog and waiting for a different instance keeps a dialog from
        // an earlier step from being returned.
        val before = ShadowDialog.getLatestDialog()
        click()
        Host.await { ShadowDialog.getLatestDialog() !== before }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /** Clicks «Download» and runs what the click posts. */
    private fun AlertDialog.download() {
        getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The positive button's work is posted to the main looper, so idling it lets the download
        // start before the caller checks the results.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    private fun canAuthenticate() =
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)

    @Test fun showsAccountAndSubscription() {
        val tab = open("active")
        // For the user active, the avatar shows A, and the name follows it.
        assertEquals("A active", tab.text(R.id.avatar) + " " + tab.text(R.id.username_text))
        assertEquals(app.getString(R.string.profile_version, "1.3.24"), tab.text(R.id.version_text))
        assertEquals(app.getString(R.string.profile_subscription_active, "31.12.99"), tab.text(R.id.subscription_text))
        assertEquals(View.VISIBLE, tab.view(R.id.payment_button).visibility)
    }

    @Test fun subscriptionFreeForeverExpiredAndUnknown() {
        val free = open("free")
        assertEquals(app.getString(R.string.profile_subscription_free), free.text(R.id.subscription_text))
        // The free plan hides the payment button, while the unknown-subscription case below keeps
        // it visible.
        assertEquals(View.GONE, free.view(R.id.payment_button).visibility)
        assertEquals(app.getString(R.string.profile_subscription_expired), open("expired").text(R.id.subscription_text))
        // While tokens are issued with a negative lifetime, the tab is expected to show the
        // unknown-subscription text; the finally block restores 3600 seconds even if open throws.
        service.setTokenTtlSeconds(-60)
        val unknown = try { open("active") } finally { service.setTokenTtlSeconds(3600) }
        assertEquals(app.getString(R.string.profile_subscription_unknown), unknown.text(R.id.subscription_text))
        assertEquals(View.VISIBLE, unknown.view(R.id.payment_button).visibility)
    }

    @Test fun paymentOpensCheckoutPageElseCopyDialog() {
        val tab = open("active")
        val pay = tab.view(R.id.payment_button)
        pay.performClick()
        // The button is disabled while the checkout address is being fetched, and it is enabled
        // again once the page intent has been started.
        Host.await { pay.isEnabled }
        val page = started()!!
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertTrue(page.dataString!!.startsWith(service.baseUrl() + "/pay?token="))
        // With activity checking on, an intent that no activity resolves throws
        // ActivityNotFoundException, and the fallback dialog then shows the address as text.
        shadowOf(app).checkActivities(true)
        assertTrue(dialogAfter { pay.performClick() }.message().startsWith(service.baseUrl() + "/pay?token="))
    }

    @Test fun updateAsksInstallPermissionThenDownloadsAndOpensInstaller() {
        val tab = open("active")
        val update = { dialogAfter { tab.view(R.id.update_button).performClick() }.download() }
        update()
        // Without permission to install packages, the first attempt opens the unknown-sources
        // settings instead of downloading.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started()!!.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        update()
        // Downloads.finish is expected to report one download here. The installer intent is then
        // started asynchronously, and peeking waits for it without taking it off the queue.
        assertEquals(1, Downloads.finish(service))
        Host.await { shadowOf(app).peekNextStartedActivity() != null }
        val installer = started()!!
        // The installer receives the package-archive MIME type and a content URI from the app's
        // file provider, pointing at the update file in downloads.
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertTrue(installer.dataString!!.startsWith("content://ru.podzamkom.android.fileprovider/downloads/vpnapp-update-"))
    }

    @Test fun forcedUpdateAndRefusedOrCorruptedDownloads() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val latest = runBlocking { ApiClient.getLatestVersion(app) }
        val dialog = { info: VersionInfo -> dialogAfter { UpdateChecker.showUpdateDialog(activity, info) } }
        // A minSupported of 1.4.0 is above the installed 1.3.24, so the dialog is forced: it shows
        // the force message, cannot be cancelled, and hides its negative button.
        val forced = dialog(latest.copy(minSupported = "1.4.0"))
        assertEquals(app.getString(R.string.update_force_message), forced.message())
        assertFalse(shadowOf(forced).isCancelable)
        assertEquals(View.GONE, forced.getButton(AlertDialog.BUTTON_NEGATIVE).visibility)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // A version with no digest is refused before any download starts, so Downloads.finish
        // reports zero.
        dialog(latest.copy(sha256 = null)).download()
        assertEquals(app.getString(R.string.update_no_sha256), ShadowToast.getTextOfLatestToast())
        assertEquals(0, Downloads.finish(service))

        // With a 64-digit digest that the downloaded file does not match, the download still runs,
        // but the file is rejected: a corrupted toast, no .apk left in the Download folder and no
        // installer started.
        dialog(latest.copy(sha256 = "0".repeat(64))).download()
        assertEquals(1, Downloads.finish(service))
        Host.await { ShadowToast.getTextOfLatestToast() == app.getString(R.string.update_corrupted) }
        assertTrue(app.getExternalFilesDir("Download")!!.listFiles()!!.none { it.name.endsWith(".apk") })
        assertNull(started())
    }

    @Test fun splitSwitchSetsTheNextConnectsSplitMode() {
        val tab = open("active")
        val split = tab.view(R.id.split_tunnel_switch) as MaterialSwitch
        // The stored flag is read before the click, since the expected split mode below depends on
        // it.
        val stored = runBlocking { RootChecker.ruDirectFlow().first() }
        Host.await { split.isChecked == stored }
        split.performClick()
        Host.await { runBlocking { RootChecker.ruDirectFlow().first() } != stored }
        runBlocking { ApiClient.connect(app, 1) }
        // The click flips the stored flag, so the next connect sends the opposite of the starting
        // value: a stored true becomes false and sends full, while a stored false sends ru-direct.
        assertEquals(if (stored) "full" else "ru-direct", service.lastConnect()["split_mode"].asString)
    }

    @Test fun biometricLockStoresOnAfterPromptAndAsksToUnlockAtStart() {
        canAuthenticate()
        val tab = open("active")
        val lock = tab.view(R.id.biometric_switch) as MaterialSwitch
        assertEquals(app.getString(R.string.profile_biometric), lock.text.toString())
        lock.performClick()
        Host.await { ShadowBiometricPrompt.getCurrentPrompt() != null }
        // While the prompt is open the lock is still off; it is stored only after a successful
        // authentication.
        assertFalse(runBlocking { BiometricChecker(app).isEnabled() })
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        Host.await { runBlocking { BiometricChecker(app).isEnabled() } }

        // With the lock on, a new main screen asks for authentication at start and keeps its
        // content hidden until that succeeds.
        Host.reportNonVpnNetwork()
        val next = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.await { ShadowBiometricPrompt.getCurrentPrompt() != null }
        assertEquals(View.GONE, next.findViewById<View>(R.id.main_content).visibility)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        Host.await { next.findViewById<View>(R.id.main_content).visibility == View.VISIBLE }

        // Turning the switch off is expected to clear the stored lock without any prompt being
        // answered.
        lock.performClick()
        Host.await { !runBlocking { BiometricChecker(app).isEnabled() } }
    }

    @Test fun biometricErrorPutsTheSwitchBack() {
        canAuthenticate()
        val lock = open("active").view(R.id.biometric_switch) as MaterialSwitch
        lock.performClick()
        Host.await { ShadowBiometricPrompt.getCurrentPrompt() != null }
        // An authentication error unchecks the switch, shows the reason in a toast and leaves the
        // lock off.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Too many attempts")
        Host.await { !lock.isChecked }
        assertEquals(app.getString(R.string.biometric_auth_error_reason, "Too many attempts"), ShadowToast.getTextOfLatestToast())
        assertFalse(runBlocking { BiometricChecker(app).isEnabled() })
    }

    @Test fun killSwitchOpensVpnSettingsElseWirelessSettings() {
        val button = open("active").view(R.id.killswitch_button)
        button.performClick()
        // With no activity checking, the first click starts the VPN settings intent.
        assertEquals(Settings.ACTION_VPN_SETTINGS, started()!!.action)
        // With checking on and only the wireless settings intent resolvable, the VPN settings
        // launch fails and the click falls back to wireless settings.
        shadowOf(app).checkActivities(true)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Settings.ACTION_WIRELESS_SETTINGS),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "Wireless" } })
        button.performClick()
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, started()!!.action)
    }
}
