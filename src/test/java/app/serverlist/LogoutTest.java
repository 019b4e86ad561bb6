/*
 * Checks logging out from the profile tab: the confirmation dialog, what a yes or a no does to the
 * stored session, and the screens that follow. Setup signs in the user free by saving a token
 * issued by Host's service, then opens the main screen and its profile tab. A yes is expected to
 * clear the token and username, finish the main screen, and start a picker activity. That picker
 * finishes at once and starts the sign-in activity, and signInScreen follows this chain by
 * building each started intent in turn. One test then signs in as another account, to check that
 * the servers tab shows that account's subscription and not the earlier one.
 */
package app.serverlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import host.Host;
import org.amnezia.awg.activity.AuthActivity;
import org.amnezia.awg.activity.MainActivity;
import org.amnezia.awg.api.ProfileRepository;
import org.amnezia.awg.api.TokenManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ru.podzamkom.android.R;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest {
    private final TokenManager tokens = TokenManager.getInstance(RuntimeEnvironment.getApplication());
    private MainActivity activity;

    /** Signs in and opens the profile tab. */
    @Before
    public void openProfile() {
        Host.reportNonVpnNetwork();
        tokens.saveToken(Host.service().tokenFor("free"));
        tokens.saveUsername("free");
        // The shared profile repository is invalidated so the tab loads for the session just
        // saved, not from data held over from another test.
        ProfileRepository.INSTANCE.invalidate();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The navigation item is clicked only once the main content is visible, since before that
        // the tabs are not usable.
        Host.await(() -> activity.findViewById(R.id.main_content).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.nav_profile).performClick();
    }

    /** Taps logout and answers the question with the given button. */
    private void answer(int button) {
        activity.findViewById(R.id.logout_button).performClick();
        // The latest dialog is the logout question, and its message is checked before a button is
        // pressed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.confirm_logout_message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        // Idling the main looper runs the work that the button click posted, so the assertions
        // that follow see its effects.
        shadowOf(activity.getMainLooper()).idle();
    }

    /** Follows the screens that the logout starts, up to the sign-in screen. */
    private AuthActivity signInScreen() {
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(CalculatorPickerActivity.class.getName(), picker.getComponent().getClassName());
        // Robolectric records started intents without launching them, so each one is built by
        // hand; the picker is expected to finish during setup and to start the sign-in activity.
        CalculatorPickerActivity next = Robolectric.buildActivity(CalculatorPickerActivity.class, picker).setup().get();
        assertTrue(next.isFinishing());
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, shadowOf(next).getNextStartedActivity()).setup().get();
        // The login fragment can be added after setup returns, so the test waits until the
        // container holds it.
        Host.await(() -> auth.getSupportFragmentManager().findFragmentById(R.id.auth_container) instanceof LoginFragment);
        return auth;
    }

    @Test
    public void yesClearsSessionAndLeavesOnlySignIn() {
        answer(DialogInterface.BUTTON_POSITIVE);
        assertNull(tokens.getToken());
        assertNull(tokens.getUsername());
        assertTrue(activity.isFinishing());
        signInScreen();
    }

    @Test
    public void nextAccountSeesItsOwnSubscription() {
        // Waiting for the free plan line first confirms that the first account's subscription was
        // shown, so the later check can tell the two accounts apart.
        Host.await(() -> activity.getString(R.string.profile_subscription_free).equals(subscriptionLine(activity)));
        answer(DialogInterface.BUTTON_POSITIVE);
        AuthActivity auth = signInScreen();
        ((TextView) auth.findViewById(R.id.username_input)).setText("expired");
        ((TextView) auth.findViewById(R.id.password_input)).setText("expired-pass");
        auth.findViewById(R.id.login_button).performClick();
        Host.await(auth::isFinishing);
        // The main screen is built from the intent the sign-in activity started, just as the app
        // would open it after a real sign-in.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(auth).getNextStartedActivity()).setup().get();
        Host.await(() -> main.getString(R.string.servers_subscription_expired).equals(subscriptionLine(main)));
    }

    /** The subscription line of the servers tab, or null before the tab is there. */
    private static String subscriptionLine(MainActivity main) {
        Fragment tab = main.getSupportFragmentManager().findFragmentByTag("tab_servers");
        // Returns null while the tab or its view is missing, so a waiting condition is simply
        // false instead of throwing.
        if (tab == null || tab.getView() == null) return null;
        return ((TextView) tab.requireView().findViewById(R.id.subscription_info)).getText().toString();
    }

    @Test
    public void noKeepsEverything() {
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("free", tokens.getUsername());
        assertNotNull(tokens.getToken());
        assertFalse(activity.isFinishing());
        // No started intent and a still-visible profile tab show that a no answer leaves the user
        // where they were.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("tab_profile").isVisible());
    }
}
