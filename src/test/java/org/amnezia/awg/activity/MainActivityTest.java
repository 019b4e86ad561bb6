/*
 * Tests MainActivity. Without a session it goes back to AuthActivity. With a session it shows the
 * servers tab first, switches tabs by hiding and showing fragments, and after recreate restores
 * the active tab, the bottom navigation selection and the selected tunnel. Every test starts on a
 * reported non-VPN network with a saved token for "free"; awaitContent waits until the main
 * content is visible before a test reads tabs.
 */
package org.amnezia.awg.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.tunnel.PeerConfig;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import host.Host;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import org.amnezia.awg.Application;
import org.amnezia.awg.api.TokenManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.podzamkom.android.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = Application.get();
    private final TokenManager tokens = TokenManager.getInstance(app);

    @Before
    public void network() {
        Host.reportNonVpnNetwork();
        tokens.saveToken(Host.service().tokenFor("free"));
    }

    private static MainActivity awaitContent(ActivityController<MainActivity> controller) {
        MainActivity activity = controller.get();
        // The content view only becomes visible once the session and tabs are ready.
        Host.await(() -> activity.findViewById(R.id.main_content).getVisibility() == View.VISIBLE);
        return activity;
    }

    private static Fragment tab(MainActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void withoutSessionReturnsToSignIn() {
        // Clearing the token set up before the test makes this start run with no session.
        tokens.clearToken();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.await(activity::isFinishing);
        assertEquals(AuthActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(tab(activity, "tab_servers"));
    }

    @Test
    public void showsServersTabThenTabsKeepTheirStateAndRecreateRestoresTabAndTunnel() {
        PeerConfig manager = Application.Companion.getTunnelManager();
        // Calls the suspend function create from Java by launching it in the app scope and passing
        // the coroutine's continuation; the tunnel is named "home" and given a null config.
        BuildersKt.launch(app.getAppScope(), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                (scope, next) -> manager.create("home", null, (Continuation) next));
        // Waits until the tunnel list has loaded and includes "home" before the activity starts.
        Host.await(() -> manager.getTunnels().isCompleted() && manager.getTunnels().getCompleted().get("home") != null);
        // The selected_tunnel extra names the tunnel the activity should select.
        Intent intent = new Intent(app, MainActivity.class).putExtra("selected_tunnel", "home");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = awaitContent(controller);
        assertEquals(View.GONE, activity.findViewById(R.id.main_progress).getVisibility());
        Fragment servers = tab(activity, "tab_servers");
        assertTrue(servers.isVisible());
        View serversView = servers.requireView();
        activity.findViewById(R.id.nav_invites).performClick();
        assertTrue(tab(activity, "tab_invites").isVisible());
        activity.findViewById(R.id.nav_servers).performClick();
        // Returning to the servers tab gives back the same view object, so tabs are hidden and
        // shown rather than rebuilt.
        assertSame(serversView, tab(activity, "tab_servers").getView());
        assertTrue(servers.isVisible() && tab(activity, "tab_invites").isHidden());
        activity.findViewById(R.id.nav_profile).performClick();
        // Waits until a tunnel is selected, so recreate has a selection to restore.
        Host.await(() -> activity.selectedTunnel != null);

        controller.recreate();
        MainActivity again = awaitContent(controller);
        // After recreate the profile tab, opened last, is active again and the other two tabs stay
        // hidden.
        assertEquals("tab_profile", again.activeTabTag);
        assertTrue(tab(again, "tab_profile").isVisible());
        assertTrue(tab(again, "tab_servers").isHidden() && tab(again, "tab_invites").isHidden());
        assertEquals(R.id.nav_profile, ((BottomNavigationView) again.findViewById(R.id.bottom_nav)).getSelectedItemId());
        Host.await(() -> again.selectedTunnel != null);
        // The restored selection is the tunnel named by the intent extra.
        assertEquals("home", again.selectedTunnel.getName());
    }
}
