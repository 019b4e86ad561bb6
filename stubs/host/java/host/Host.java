/*
 * The host's part of what a phone gives the app, for Robolectric (the start and every test). A Robolectric plugin
 * (META-INF/services) that runs before each test's Application is created: it registers the AndroidKeyStore stand-in,
 * starts one FakeService per sandbox and points the pz.hosts setting at its primary and backup listeners.
 * reportNonVpnNetwork stands in for the phone's report of a Wi-Fi network to the app's network callbacks.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import app.remotelog.NonVpnNetworkState;
import org.amnezia.awg.Application;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

public final class Host implements TestEnvironmentLifecyclePlugin {
    private static FakeService service;

    @Override
    public void onSetupApplicationState() {
        AndroidKeyStoreStandIn.register();
        // Each test's Application is a new process on a phone: its NON_VPN callback is registered again.
        NonVpnNetworkState.registered = false;
        service();
    }

    /** This sandbox's service; pz.hosts names its primary and backup listeners. */
    public static synchronized FakeService service() {
        if (service == null) {
            try {
                service = FakeService.start();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        System.setProperty("pz.hosts", service.baseUrl() + "," + service.backupUrl());
        return service;
    }

    /**
     * Makes a connected Wi-Fi network (INTERNET, NOT_VPN) the active one and reports it to every network callback the
     * app has registered, once the app has bound its NetworkStateBinder (after the backend resolves on the IO dispatcher).
     */
    public static Network reportNonVpnNetwork() {
        Application app = (Application) RuntimeEnvironment.getApplication();
        // A phone grants this at install, before the app runs; Robolectric grants nothing, so the app's own bind step
        // (run on the IO dispatcher once the backend resolves) is run again once granted. It is idempotent.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        // The phone's job scheduler: the network report makes the app enqueue ReconnectWorker, and WorkManager keeps its
        // queue in SQLite, which tests keep out of (Robolectric has no native SQLite on Arm). It queues here, runs nothing.
        try {
            WorkManager.getInstance(app);
        } catch (IllegalStateException e) {
            WorkManager.initialize(app, new Configuration.Builder().setExecutor(task -> { }).setTaskExecutor(task -> { }).build());
        }
        await(app.getBackendDeferred()::isCompleted);
        // The tunnel manager loads its tunnels on the main thread at start; a test that blocks it waits for that first.
        await(app.getTunnelManager().getTunnels()::isCompleted);
        if (!app.getNetworkState().isBound()) {
            try {
                BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, next) -> app.getNetworkState().bindNetwork(next));
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowConnectivityManager cm = shadowOf(app.getSystemService(ConnectivityManager.class));
        Network network = ShadowNetwork.newInstance(ConnectivityManager.TYPE_WIFI);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                0, true, NetworkInfo.State.CONNECTED);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        cm.addNetwork(network, info);
        cm.setActiveNetworkInfo(info);
        cm.setNetworkCapabilities(network, caps);
        for (ConnectivityManager.NetworkCallback callback : cm.getNetworkCallbacks()) {
            callback.onAvailable(network);
            callback.onCapabilitiesChanged(network, caps);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return network;
    }

    /** Runs the main looper, its clock moving on with the wait, until the condition holds (work of the IO dispatcher and the service runs on real threads). */
    public static void await(BooleanSupplier condition) {
        long deadline = System.nanoTime() + 30_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) throw new AssertionError("condition not met in 30 s");
            // The main looper's clock moves on with the wait, as a phone's does, so the app's delays there run out.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
