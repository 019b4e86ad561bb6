/*
 * Covers registration by invite code in the sign-in activity: entering a code from the login
 * screen's link, choosing a username, and the dialog that shows the generated password. Each test
 * starts signed out on the login fragment. Helpers click views and then run pending fragment
 * transactions, so the next lookup sees the screen the click switched to. Invite codes are made by
 * briefly signing in as the user free, creating an invite through the API client, and clearing the
 * token again. The lifecycle controller is kept so a test can send the activity to the background
 * mid-request and bring it back.
 */
package app.serverlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import host.Host;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import org.amnezia.awg.activity.AuthActivity;
import org.amnezia.awg.api.ApiClient;
import org.amnezia.awg.api.CreateInviteRequest;
import org.amnezia.awg.api.InviteInfo;
import org.amnezia.awg.api.TokenManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.podzamkom.android.R;

@RunWith(RobolectricTestRunner.class)
public class RegisterFragmentTest {
    private final TokenManager tokens = TokenManager.getInstance(RuntimeEnvironment.getApplication());
    /**
     * Kept so a test can pause, stop, start and resume the same activity.
     */
    private ActivityController<AuthActivity> controller;
    private AuthActivity activity;
    private FragmentManager fragments;

    @Before
    public void openLogin() {
        Host.reportNonVpnNetwork();
        tokens.clearToken();
        controller = Robolectric.buildActivity(AuthActivity.class).setup();
        activity = controller.get();
        fragments = activity.getSupportFragmentManager();
        Host.await(() -> fragments.findFragmentById(R.id.auth_container) instanceof LoginFragment);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Fragment switches caused by the click are committed right away, so the next findViewById
        // or findFragmentById sees the new screen.
        fragments.executePendingTransactions();
    }

    private void type(int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private String error() {
        return ((TextView) activity.findViewById(R.id.error_text)).getText().toString();
    }

    /** Enters the code on the invite-code screen opened from the login screen's link. */
    private void enterCode(String code) {
        click(R.id.invite_link);
        type(R.id.invite_code_input, code);
        click(R.id.continue_button);
    }

    /** An unused invite code of the user "free". */
    private String newInviteCode() throws InterruptedException {
        tokens.saveToken(Host.service().tokenFor("free"));
        // The suspend function createInvite is called from Java through runBlocking, with the
        // continuation passed as its last argument; the untyped result is cast to InviteInfo.
        InviteInfo invite = (InviteInfo) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, next) ->
                ApiClient.INSTANCE.createInvite(activity, new CreateInviteRequest("Сосед", true), next));
        // The token is cleared again so the screen is back in the signed-out state the tests
        // expect.
        tokens.clearToken();
        return invite.getCode();
    }

    private String shownPassword() {
        Dialog dialog = ((DialogFragment) fragments.findFragmentByTag("password_warning")).requireDialog();
        return ((TextView) dialog.findViewById(R.id.password_text)).getText().toString();
    }

    @Test
    public void registersByInviteCodeThenSignsInWithTheShownPassword() throws InterruptedException {
        String code = newInviteCode();
        enterCode(" " + code + " ");
        // Spaces around the entered code are trimmed before the code is handed to the registration
        // fragment as its invite_code argument.
        assertEquals(code, fragments.findFragmentById(R.id.auth_container).requireArguments().getString("invite_code"));
        type(R.id.username_input, "neighbour");
        click(R.id.register_button);
        // The password dialog appears only after the registration request completes, so the test
        // waits for its tag.
        Host.await(() -> fragments.findFragmentByTag("password_warning") != null);
        Dialog dialog = ((DialogFragment) fragments.findFragmentByTag("password_warning")).requireDialog();
        String password = shownPassword();
        dialog.findViewById(R.id.copy_button).performClick();
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        // The copy button puts exactly the shown password on the clipboard as the first clip item.
        assertEquals(password, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        dialog.findViewById(R.id.saved_button).performClick();
        fragments.executePendingTransactions();
        // After Saved is pressed, the dialog is gone and the login fragment is back with an empty
        // back stack, so Back cannot return to registration.
        assertNull(fragments.findFragmentByTag("password_warning"));
        assertTrue(fragments.findFragmentById(R.id.auth_container) instanceof LoginFragment);
        assertEquals(0, fragments.getBackStackEntryCount());
        type(R.id.username_input, "neighbour");
        type(R.id.password_input, password);
        click(R.id.login_button);
        // Signing in with the shown password saves the new username, which shows that the account
        // exists with that password.
        Host.await(() -> "neighbour".equals(tokens.getUsername()));
    }

    @Test
    public void passwordIsShownOnReturnWhenTheAppWentToTheBackgroundDuringRegistration() throws InterruptedException {
        enterCode(newInviteCode());
        type(R.id.username_input, "traveller");
        click(R.id.register_button);
        // The activity is stopped before the request ends, and the wait on the register button
        // shows that the result arrived while it was in the background.
        controller.pause().stop();
        Host.await(() -> activity.findViewById(R.id.register_button).isEnabled());
        controller.start().resume();
        // After resuming, pending transactions run so the deferred password dialog is in place; no
        // error is shown and the password is not empty.
        fragments.executePendingTransactions();
        assertEquals(View.GONE, activity.findViewById(R.id.error_text).getVisibility());
        assertFalse(shownPassword().isEmpty());
    }

    @Test
    public void emptyFieldsAndRefusedCodeShowTheirMessages() {
        // A code made only of spaces keeps the user on the code screen with the empty-code
        // message.
        enterCode(" ");
        assertEquals("Введите ключ доступа", error());
        // The login link returns to the login fragment with no back-stack entries left behind.
        click(R.id.login_link);
        assertTrue(fragments.findFragmentById(R.id.auth_container) instanceof LoginFragment);
        assertEquals(0, fragments.getBackStackEntryCount());
        // USED0001 gets past the code screen, so the empty-username check runs locally without a
        // request; once a name is given, the refusal of the code is shown after the button is
        // enabled again.
        enterCode("USED0001");
        click(R.id.register_button);
        assertEquals("Введите имя пользователя", error());
        type(R.id.username_input, "latecomer");
        click(R.id.register_button);
        Host.await(() -> activity.findViewById(R.id.register_button).isEnabled());
        assertEquals("Ключ доступа уже использован", error());
    }
}
