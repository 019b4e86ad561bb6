/*
 * Tests the invites tab of the main screen against the test host's service. It covers the list
 * rows with name, code, status and copy button, an empty list, a failed load, creating an invite
 * from the dialog, a failed create and copying a code. open saves the token, starts MainActivity,
 * opens the tab and waits for its spinner to hide. row scrolls a position into view and waits for
 * its holder. The kind passed to tokenFor decides which list the service gives, and refusedToken
 * gives a token the service turns down.
 */
package app.serverlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import host.Host;
import org.amnezia.awg.activity.MainActivity;
import org.amnezia.awg.api.ApiClient;
import org.amnezia.awg.api.CreateInviteRequest;
import org.amnezia.awg.api.TokenManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import ru.podzamkom.android.R;

@RunWith(RobolectricTestRunner.class)
public class InvitesFragmentTest {
    private View tab;
    private RecyclerView list;

    @Before
    public void network() {
        Host.reportNonVpnNetwork();
    }

    /** Signs in with the token, starts the main screen and opens the invites tab from the bottom navigation. */
    private void open(String token) {
        TokenManager.getInstance(RuntimeEnvironment.getApplication()).saveToken(token);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The bottom navigation is used only once main_content shows.
        Host.await(() -> activity.findViewById(R.id.main_content).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.nav_invites).performClick();
        // The tab's fragment is found by its tag after the click has shown it.
        tab = activity.getSupportFragmentManager().findFragmentByTag("tab_invites").requireView();
        list = tab.findViewById(R.id.invites_list);
        // The spinner hides when the load ends, in success or failure, so each test reads the tab
        // after that.
        Host.await(() -> tab.findViewById(R.id.progress).getVisibility() == View.GONE);
    }

    /** The row at the position, scrolled into view. */
    private View row(int position) {
        list.scrollToPosition(position);
        // A holder exists only for a row laid out on screen, so the wait covers the layout after
        // scrolling.
        Host.await(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private static String refusedToken() {
        String token = Host.service().tokenFor("free");
        // Keeps the token up to and including its last dot and replaces the rest, which the
        // service refuses.
        return token.substring(0, token.lastIndexOf('.') + 1) + "AAAA";
    }

    @Test
    public void listShowsEachInviteWithItsStatusAndCopyOnlyWhenActive() throws InterruptedException {
        TokenManager.getInstance(RuntimeEnvironment.getApplication()).saveToken(Host.service().tokenFor("free"));
        // runBlocking called from Java: the lambda receives the continuation and passes it to the
        // suspending createInvite. The invite gets a name of one space, which the list later shows
        // as a dash.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, next) ->
                ApiClient.INSTANCE.createInvite(RuntimeEnvironment.getApplication(), new CreateInviteRequest(" ", true), next));
        open(Host.service().tokenFor("free"));
        assertEquals("Друг", text(0, R.id.invite_name));
        assertEquals("WELCOME1", text(0, R.id.invite_code));
        assertEquals("Активно", text(0, R.id.invite_status));
        // The status colour of an active invite, as an ARGB value.
        assertEquals(0xFF4CAF50, ((TextView) row(0).findViewById(R.id.invite_status)).getCurrentTextColor());
        assertTrue(row(0).findViewById(R.id.copy_button).isEnabled());
        assertEquals("USED0001", text(1, R.id.invite_code));
        assertEquals("Использовано", text(1, R.id.invite_status));
        // A used invite gets another colour and a disabled copy button.
        assertEquals(0xFF8899AA, ((TextView) row(1).findViewById(R.id.invite_status)).getCurrentTextColor());
        assertFalse(row(1).findViewById(R.id.copy_button).isEnabled());
        // The invite just made for no name, last in the list.
        assertEquals("—", text(list.getAdapter().getItemCount() - 1, R.id.invite_name));
        // With rows present the empty text stays hidden.
        assertEquals(View.GONE, tab.findViewById(R.id.empty_text).getVisibility());
    }

    @Test
    public void emptyListShowsEmptyText() {
        open(Host.service().tokenFor("expired"));
        // The expired account's list has no rows, so the empty text shows.
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.empty_text).getVisibility());
    }

    @Test
    public void failedLoadShowsNetworkErrorAndHidesSpinner() {
        open(refusedToken());
        // A refused load shows the network error toast. The empty text stays hidden, since there
        // is no list to call empty.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_network), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, tab.findViewById(R.id.empty_text).getVisibility());
    }

    private AlertDialog createDialog(String name) {
        // The floating button opens the dialog; the name is typed in and the positive button sends
        // it.
        tab.findViewById(R.id.fab_create).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.name_input)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    @Test
    public void createSendsTheNameAndReloadsWithTheNewInvite() {
        open(Host.service().tokenFor("free"));
        int before = list.getAdapter().getItemCount();
        createDialog("Коля");
        // The reload after a create adds exactly one row, at the end of the list.
        Host.await(() -> list.getAdapter().getItemCount() == before + 1);
        assertEquals("Коля", text(before, R.id.invite_name));
        // The new code has eight characters, like the listed codes.
        assertEquals(8, text(before, R.id.invite_code).length());
        assertEquals("Активно", text(before, R.id.invite_status));
    }

    @Test
    public void failedCreateShowsNetworkErrorAndReloadsNothing() {
        open(Host.service().tokenFor("free"));
        int before = list.getAdapter().getItemCount();
        // The token is swapped after the list has loaded, so only the create is refused.
        TokenManager.getInstance(RuntimeEnvironment.getApplication()).saveToken(refusedToken());
        createDialog("Петя");
        // A one-element array, so the lambda below can write to it.
        int[] spinnerAtToast = {-1};
        // The spinner as it stands in the step that shows the toast: a reload would show it there.
        Host.await(() -> {
            spinnerAtToast[0] = tab.findViewById(R.id.progress).getVisibility();
            return ShadowToast.getTextOfLatestToast() != null;
        });
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_network), ShadowToast.getTextOfLatestToast());
        // The spinner stayed hidden at the toast, so no reload started after the failed create.
        assertEquals(View.GONE, spinnerAtToast[0]);
        assertEquals(before, list.getAdapter().getItemCount());
    }

    @Test
    public void copyPutsTheActiveCodeOnTheClipboard() {
        open(Host.service().tokenFor("free"));
        // Row 0 is the active invite, whose copy button is enabled.
        row(0).findViewById(R.id.copy_button).performClick();
        ClipboardManager clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
        assertEquals("WELCOME1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("В буфер обмена", ShadowToast.getTextOfLatestToast());
    }
}
