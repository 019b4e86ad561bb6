/*
 * Drives the sign-in screen under Robolectric against the service reached through Host. A correct
 * password stores a session and starts the main screen. A blank field, a wrong password, a network
 * whose sockets all fail and a key store that cannot hold the session key each leave the screen
 * open with a message of its own. Each test starts signed out with a freshly built activity, and
 * failedLogin waits for the login button to be enabled again before reading the error text. Tests
 * that swap the shared network or the key-store provider put the old one back in a finally block,
 * so later tests see the usual setup.
 */
package app.serverlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Network;
import android.view.View;
import android.widget.TextView;

import app.remotelog.NonVpnNetworkState;
import host.AndroidKeyStoreStandIn;
import host.Host;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.security.KeyStore;
import java.security.Security;
import javax.net.SocketFactory;
import org.amnezia.awg.activity.AuthActivity;
import org.amnezia.awg.activity.MainActivity;
import org.amnezia.awg.api.TokenManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.podzamkom.android.R;

@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The token store is obtained per application, so what the activity saves on sign-in is what
     * these assertions read back.
     */
    private final TokenManager tokens = TokenManager.getInstance(app);
    private AuthActivity activity;
    private TextView error;

    @Before
    public void openLogin() {
        Host.reportNonVpnNetwork();
        // Clearing the stored token first keeps a session left by an earlier test from changing
        // what the screen shows.
        tokens.clearToken();
        activity = Robolectric.buildActivity(AuthActivity.class).setup().get();
        // The login button may appear only after setup returns, so the test waits for it before
        // looking up the error view.
        Host.await(() -> activity.findViewById(R.id.login_button) != null);
        error = activity.findViewById(R.id.error_text);
    }

    private void submit(String username, String password) {
        ((TextView) activity.findViewById(R.id.username_input)).setText(username);
        ((TextView) activity.findViewById(R.id.password_input)).setText(password);
        activity.findViewById(R.id.login_button).performClick();
    }

    /** Submits and waits for the call to end (the button comes back); returns the error shown. */
    private String failedLogin(String password) {
        submit("free", password);
        Host.await(() -> activity.findViewById(R.id.login_button).isEnabled());
        // A visible error and an unfinished activity show that the failure kept the user on the
        // sign-in screen.
        assertEquals(View.VISIBLE, error.getVisibility());
        assertFalse(activity.isFinishing());
        return error.getText().toString();
    }

    @Test
    public void signInSavesSessionAndOpensMain() {
        submit("free", "free-pass");
        // These checks run right after the click, while the request is still in flight, so the
        // button is disabled and the progress view shown.
        assertFalse(activity.findViewById(R.id.login_button).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress).getVisibility());
        Host.await(activity::isFinishing);
        // A successful sign-in stores a token of three dot-separated segments, in the form
        // header.payload.signature.
        assertEquals(3, tokens.getToken().split("\\.").length);
        assertEquals("free", tokens.getUsername());
        // shadowOf(activity).getNextStartedActivity returns the intent the activity launched,
        // which names MainActivity as its target.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyFieldShowsMessageAndSendsNothing() {
        // An empty password is rejected before any request is made, so no waiting is needed: the
        // button stays enabled and the progress view stays hidden.
        submit("free", "");
        assertEquals("Заполните все поля", error.getText().toString());
        assertEquals(View.VISIBLE, error.getVisibility());
        assertTrue(activity.findViewById(R.id.login_button).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void failuresShowTheirOwnMessages() throws Exception {
        assertEquals("Неверное имя пользователя или пароль", failedLogin("wrong"));

        // The shared network holder is saved and then replaced by a network whose socket factory
        // always throws, so the login request fails when it tries to connect.
        Network network = NonVpnNetworkState.network;
        NonVpnNetworkState.network = new Network(0) {
            @Override
            public SocketFactory getSocketFactory() {
                return new Unreachable();
            }
        };
        try {
            assertEquals(app.getString(R.string.error_network), failedLogin("free-pass"));
        } finally {
            NonVpnNetworkState.network = network;
        }

        // A key store that has lost the session key and cannot make a new one: nothing can be saved.
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        // Deleting the entry needs the provider still registered, so it comes before the provider
        // is removed; with the provider gone, no new key can be created either.
        keys.deleteEntry("pz_secure_jwt_v2");
        Security.removeProvider("AndroidKeyStore");
        try {
            assertTrue(failedLogin("free-pass").startsWith("Безопасное хранилище недоступно"));
        } finally {
            // Registering AndroidKeyStoreStandIn again restores the key store for later tests in
            // the same process.
            AndroidKeyStoreStandIn.register();
        }
    }

    /** Sockets of a network with no route anywhere. */
    private static final class Unreachable extends SocketFactory {
        @Override
        public Socket createSocket() throws SocketException {
            throw new SocketException("Network is unreachable");
        }

        @Override
        public Socket createSocket(String host, int port) throws SocketException { return createSocket(); }

        @Override
        public Socket createSocket(String host, int port, InetAddress local, int localPort) throws SocketException { return createSocket(); }

        @Override
        public Socket createSocket(InetAddress host, int port) throws SocketException { return createSocket(); }

        @Override
        public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) throws SocketException { return createSocket(); }
    }
}
