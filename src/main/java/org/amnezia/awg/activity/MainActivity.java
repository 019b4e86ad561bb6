/*
 * Hosts the main tabbed screen. onCreate restores the selected tunnel name from saved state or the
 * launching intent, then starts MainScreenSetup with the progress and content views. showTab swaps
 * among three tab fragments in one container by hiding the active one and showing or creating the
 * requested one, and it records the choice in activeTabTag. onSaveInstanceState stores the
 * selected tunnel's name and the active tab tag. hasJwtExpiry reports whether a token's payload
 * carries an exp claim.
 */
package org.amnezia.awg.activity;

import android.os.Bundle;
import android.util.Base64;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwnerKt;

import app.auth.AuthSession;
import app.auth.BiometricAuthenticator;
import app.auth.DelayedStatusUpdate;
import app.auth.MainScreenSetup;

import java.util.List;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import app.remotelog.RemoteLog;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import org.json.JSONObject;

import ru.podzamkom.android.R;

import app.serverlist.InvitesFragment;
import app.serverlist.ProfileFragment;
import app.serverlist.ServerListFragment;

import app.tunnel.PeerStats;

public final class MainActivity extends AppCompatActivity {
    /**
     * Starts as the servers tab and is overwritten by showTab after each commit; the fragment
     * under this tag is the one hidden on the next switch.
     */
    public String activeTabTag = "tab_servers";
    public PeerStats selectedTunnel;
    /**
     * Set only when neither saved state nor the intent supplied a tunnel name.
     */
    public boolean noTunnelSelected;
    public final AuthSession state = new AuthSession(new BiometricAuthenticator(0));

    public static final void showTab(MainActivity activity, String tag) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        // Nothing to do when the requested tab is already active and its view is attached to a
        // window and visible.
        if (fragment != null && Intrinsics.areEqual(tag, activity.activeTabTag) && fragment.isAdded() && !fragment.isHidden()) {
            View view = fragment.getView();
            if (view != null && view.getWindowToken() != null && view.getVisibility() == View.VISIBLE) {
                return;
            }
        }
        // May be null on the first call, when nothing has yet been added under the starting tag,
        // and then nothing is hidden.
        Fragment currentFragment = fragmentManager.findFragmentByTag(activity.activeTabTag);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Lets the hide and the show or add in this single transaction be optimized together.
        transaction.setReorderingAllowed(true);
        if (currentFragment != null && currentFragment != fragment) {
            if (currentFragment.isAdded() && currentFragment.getParentFragmentManager() != fragmentManager) {
                throw new IllegalStateException("Cannot hide Fragment attached to a different FragmentManager. Fragment "
                        + currentFragment.toString() + " is already attached to a FragmentManager.");
            }
            transaction.hide(currentFragment);
            // The hidden tab is capped at STARTED, so it pauses but keeps its view and state,
            // while the shown or new tab may go up to RESUMED.
            transaction.setMaxLifecycle(currentFragment, Lifecycle.State.STARTED);
        }
        Lifecycle.State resumed = Lifecycle.State.RESUMED;
        if (fragment != null) {
            if (fragment.isAdded() && fragment.getParentFragmentManager() != fragmentManager) {
                throw new IllegalStateException("Cannot show Fragment attached to a different FragmentManager. Fragment "
                        + fragment.toString() + " is already attached to a FragmentManager.");
            }
            transaction.show(fragment);
            transaction.setMaxLifecycle(fragment, resumed);
        } else {
            // The hash comparison only narrows the choice and equals() decides. A tag other than
            // the three tab names adds no fragment, yet the transaction still commits and
            // activeTabTag becomes that tag. For example, "tab_profile" with no fragment yet adds
            // a new ProfileFragment to fragment_container under that tag.
            int hashCode = tag.hashCode();
            if (hashCode != -888491040) {
                if (hashCode != -864371994) {
                    if (hashCode == 1137019647 && tag.equals("tab_profile")) {
                        int containerId = R.id.fragment_container;
                        ProfileFragment profileFragment = new ProfileFragment();
                        transaction.add(containerId, profileFragment, tag);
                        transaction.setMaxLifecycle(profileFragment, resumed);
                    }
                } else if (tag.equals("tab_servers")) {
                    int containerId = R.id.fragment_container;
                    ServerListFragment serverListFragment = new ServerListFragment();
                    transaction.add(containerId, serverListFragment, tag);
                    transaction.setMaxLifecycle(serverListFragment, resumed);
                }
            } else if (tag.equals("tab_invites")) {
                int containerId = R.id.fragment_container;
                InvitesFragment invitesFragment = new InvitesFragment();
                transaction.add(containerId, invitesFragment, tag);
                transaction.setMaxLifecycle(invitesFragment, resumed);
            }
        }
        // commitNow() runs the transaction at once; it refuses one that is being added to the back stack.
        transaction.commitNow();
        // Set only after a successful commit; an exception above leaves the previous tag in place.
        activity.activeTabTag = tag;
    }

    /**
     * Needs exactly three dot-separated parts. The middle part is decoded as URL-safe Base64
     * without padding and parsed as JSON. A token such as "a.b", or any decode or parse error,
     * yields false instead of an exception.
     */
    public static final boolean hasJwtExpiry(MainActivity activity, String token) {
        try {
            List parts = StringsKt.split(token, new String[]{"."}, false, 0);
            if (parts.size() != 3) {
                return false;
            }
            byte[] payload = Base64.decode((String) parts.get(1), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            return new JSONObject(new String(payload, Charsets.UTF_8)).has("exp");
        } catch (Exception ignored) {
            return false;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // This call performs super.onCreate, so it has to come before setContentView below.
        restoreSelectedTunnel(savedInstanceState);
        RemoteLog.info("PZ/MainActivity", "onCreate, savedInstanceState=" + (savedInstanceState != null));
        setContentView(R.layout.activity_main_pz);
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new MainScreenSetup(this, savedInstanceState, findViewById(R.id.main_progress), findViewById(R.id.main_content), null));
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // saveSelectedTunnel also calls super.onSaveInstanceState, so the tab tag is written after
        // the superclass has saved its state.
        saveSelectedTunnel(outState);
        outState.putString("active_tab_tag", this.activeTabTag);
    }

    public final void restoreSelectedTunnel(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the intent. When a bundle exists but lacks the key, the intent is
        // not consulted and the name is null.
        String tunnelName = savedInstanceState != null ? savedInstanceState.getString("selected_tunnel") : getIntent() != null ? getIntent().getStringExtra("selected_tunnel") : null;
        if (tunnelName != null) {
            BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new DelayedStatusUpdate(this, tunnelName, null));
        } else {
            this.noTunnelSelected = true;
        }
    }

    public final void saveSelectedTunnel(Bundle outState) {
        PeerStats peerStats = this.selectedTunnel;
        if (peerStats != null) {
            // Only the name is saved. With no selected tunnel the key is absent, so after
            // recreation restoreSelectedTunnel sets noTunnelSelected.
            outState.putString("selected_tunnel", peerStats.getName());
        }
        super.onSaveInstanceState(outState);
    }
}
