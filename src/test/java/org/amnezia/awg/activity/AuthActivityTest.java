/*
 * Tests AuthActivity's start: without a session it shows LoginFragment, which must survive
 * recreate with its typed text; with a saved session it opens MainActivity and finishes without
 * adding a fragment. awaitStarted waits for the progress view to hide, which marks the end of the
 * session check.
 */
package org.amnezia.awg.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import app.serverlist.LoginFragment;
import host.Host;
import org.amnezia.awg.Application;
import org.amnezia.awg.api.TokenManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.podzamkom.android.R;

@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {
    private final TokenManager tokens = TokenManager.getInstance(RuntimeEnvironment.getApplication());

    private static void awaitStarted(AuthActivity activity) {
        Host.await(() -> activity.findViewById(R.id.auth_progress).getVisibility() == View.GONE);
    }

    @Test
    public void withoutSessionShowsLoginOnlyOnceAcrossRecreate() {
        tokens.clearToken();
        // The tests rely on the app's own Application class being the running application.
        assertTrue(RuntimeEnvironment.getApplication() instanceof Application);
        ActivityController<AuthActivity> controller = Robolectric.buildActivity(AuthActivity.class).setup();
        assertNotNull(controller.get().findViewById(R.id.auth_progress));
        assertNotNull(controller.get().findViewById(R.id.auth_container));
        awaitStarted(controller.get());
        assertTrue(controller.get().getSupportFragmentManager().findFragmentById(R.id.auth_container) instanceof LoginFragment);
        ((TextView) controller.get().findViewById(R.id.username_input)).setText("free");
        controller.recreate();
        awaitStarted(controller.get());
        // A second login screen put in place of the restored one would come with an empty field.
        assertEquals("free", ((TextView) controller.get().findViewById(R.id.username_input)).getText().toString());
    }

    @Test
    public void withSessionGoesStraightToMain() {
        // A token for "free" is saved before start, so the session check finds a session.
        tokens.saveToken(Host.service().tokenFor("free"));
        AuthActivity activity = Robolectric.buildActivity(AuthActivity.class).setup().get();
        Host.await(activity::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // No login fragment is ever added when a session exists.
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.auth_container));
    }
}
