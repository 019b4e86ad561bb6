package org.amnezia.awg.activity;

import android.os.Bundle;
import android.util.Base64;
import android.view.View;

import androidx.lifecycle.n_2;
import androidx.lifecycle.r0_2;

import app.auth.AuthSession;
import app.auth.BiometricAuthenticator;
import app.auth.DelayedStatusUpdate;
import app.auth.MainScreenSetup;

import g.j_2;

import i1.a_2;
import i1.q0_2;
import i1.u_2;
import i1.w_2;

import java.util.List;

import app.service.l_2;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

import app.remotelog.RemoteLog;

import m5.c0_2;

import org.json.JSONObject;

import ru.podzamkom.android.R;

import app.serverlist.InvitesFragment;
import app.serverlist.ProfileFragment;
import app.serverlist.ServerListFragment;

import app.tunnel.PeerStats;

public final class MainActivity extends j_2 {
    public String activeTabTag = "tab_servers";
    public PeerStats selectedTunnel;
    public boolean noTunnelSelected;
    public final AuthSession state = new AuthSession(new BiometricAuthenticator(0));

    /**
     * Shows the tab for tag and hides the previous tab instead of removing it, so each tab
     * fragment keeps its state. A tab's fragment is created on its first visit only.
     */
    public static final void showTab(MainActivity activity, String tag) {
        u_2 fragment = ((w_2) activity.t.b).f.C(tag);
        // Nothing to do when the requested tab is already active and its view is attached to a
        // window and visible (0 is View.VISIBLE).
        if (fragment != null && Intrinsics.areEqual(tag, activity.activeTabTag) && fragment.s() && !fragment.t()) {
            View view = fragment.E;
            if (view != null && view.getWindowToken() != null && fragment.E.getVisibility() == 0) {
                return;
            }
        }
        u_2 currentFragment = ((w_2) activity.t.b).f.C(activity.activeTabTag);
        a_2 transaction = new a_2(((w_2) activity.t.b).f);
        transaction.p = true;
        if (currentFragment != null && currentFragment != fragment) {
            if (currentFragment.r != null && currentFragment.r != transaction.q) {
                throw new IllegalStateException("Cannot hide Fragment attached to a different FragmentManager. Fragment "
                        + currentFragment.toString() + " is already attached to a FragmentManager.");
            }
            // Op 4 hides the fragment
            transaction.b(new q0_2(4, currentFragment));
            // The hidden tab is capped at STARTED and the shown one gets RESUMED, so only the
            // visible tab is resumed.
            transaction.i(currentFragment, n_2.STARTED);
        }
        n_2 resumed = n_2.RESUMED;
        if (fragment != null) {
            if (fragment.r != null && fragment.r != transaction.q) {
                throw new IllegalStateException("Cannot show Fragment attached to a different FragmentManager. Fragment "
                        + fragment.toString() + " is already attached to a FragmentManager.");
            }
            // Op 5 shows the fragment
            transaction.b(new q0_2(5, fragment));
            transaction.i(fragment, resumed);
        } else {
            // Switch on the tag's hash; each branch still calls equals because different strings
            // can share a hash. An unknown tag adds no fragment, but the current tab is still
            // hidden and the tag is recorded as active.
            int hashCode = tag.hashCode();
            if (hashCode != -888491040) {
                if (hashCode != -864371994) {
                    if (hashCode == 1137019647 && tag.equals("tab_profile")) {
                        int containerId = R.id.fragment_container;
                        ProfileFragment profileFragment = new ProfileFragment();
                        transaction.e(containerId, profileFragment, tag, 1);
                        transaction.i(profileFragment, resumed);
                    }
                } else if (tag.equals("tab_servers")) {
                    int containerId = R.id.fragment_container;
                    ServerListFragment serverListFragment = new ServerListFragment();
                    transaction.e(containerId, serverListFragment, tag, 1);
                    transaction.i(serverListFragment, resumed);
                }
            } else if (tag.equals("tab_invites")) {
                int containerId = R.id.fragment_container;
                InvitesFragment invitesFragment = new InvitesFragment();
                transaction.e(containerId, invitesFragment, tag, 1);
                transaction.i(invitesFragment, resumed);
            }
        }
        if (transaction.g) {
            throw new IllegalStateException("This transaction is already being added to the back stack");
        }
        transaction.h = false;
        transaction.q.z(transaction, false);
        // Recorded only after the transaction is handed over, so the next call hides this tab.
        activity.activeTabTag = tag;
    }

    /**
     * Checks only shape: three dot-separated parts and a payload JSON object with an "exp" field.
     * Any split, decode or parse failure yields false.
     */
    public static final boolean hasJwtExpiry(MainActivity activity, String token) {
        try {
            List parts = l_2.a1(token, new String[]{"."});
            if (parts.size() != 3) {
                return false;
            }
            // URL_SAFE | NO_WRAP | NO_PADDING
            byte[] payload = Base64.decode((String) parts.get(1), 11);
            return new JSONObject(new String(payload, Charsets.UTF_8)).has("exp");
        } catch (Exception ignored) {
            return false;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // restoreSelectedTunnel calls super.onCreate, so it must run before setContentView and
        // anything else that needs the activity created.
        restoreSelectedTunnel(savedInstanceState);
        RemoteLog.info("PZ/MainActivity", "onCreate, savedInstanceState=" + (savedInstanceState != null));
        setContentView(R.layout.activity_main_pz);
        c0_2.m(r0_2.e(this), null, new MainScreenSetup(this, savedInstanceState, findViewById(R.id.main_progress), findViewById(R.id.main_content), null), 3);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        saveSelectedTunnel(outState);
        outState.putString("active_tab_tag", this.activeTabTag);
    }

    public final void restoreSelectedTunnel(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes precedence over the launching intent's extra; without either, no
        // tunnel is selected.
        String tunnelName = savedInstanceState != null ? savedInstanceState.getString("selected_tunnel") : getIntent() != null ? getIntent().getStringExtra("selected_tunnel") : null;
        if (tunnelName != null) {
            c0_2.m(r0_2.e(this), null, new DelayedStatusUpdate(this, tunnelName, null), 3);
        } else {
            this.noTunnelSelected = true;
        }
    }

    /**
     * The tunnel name is written before super.onSaveInstanceState; it is skipped when no tunnel is
     * selected.
     */
    public final void saveSelectedTunnel(Bundle outState) {
        PeerStats peerStats = this.selectedTunnel;
        if (peerStats != null) {
            outState.putString("selected_tunnel", peerStats.name);
        }
        super.onSaveInstanceState(outState);
    }
}
