package org.amnezia.awg.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.amnezia.awg.Application;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.podzamkom.android.R;

@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {
    @Test
    public void appStartsAndAuthScreenInflates() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof Application);
        AuthActivity activity = Robolectric.buildActivity(AuthActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.auth_progress));
        assertNotNull(activity.findViewById(R.id.auth_container));
    }
}
