package app.serverlist;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.vpn.ui.ButtonClickListener;
import app.vpn.ui.InviteAdapter;
import app.vpn.ui.ItemDiffCallback;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import ru.podzamkom.android.R;

/**
 * Lists the user's invites and has a button to create one.
 */
public final class InvitesFragment extends i1.u_2 {
    public InviteAdapter adapter;

    @Override
    public final View z(LayoutInflater inflater, ViewGroup container) {
        d5.i.e(inflater, "inflater");
        View view = inflater.inflate(R.layout.fragment_invites, container, false);
        d5.i.d(view, "inflate(...)");
        return view;
    }

    @Override
    public final void I(View view, Bundle savedInstanceState) {
        d5.i.e(view, "view");
        RecyclerView invitesList = (RecyclerView) view.findViewById(R.id.invites_list);
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress);
        TextView emptyView = (TextView) view.findViewById(R.id.empty_text);
        FloatingActionButton floatingActionButton = (FloatingActionButton) view.findViewById(R.id.fab_create);
        ItemDiffCallback diffCallback = InviteAdapter.DIFF_CALLBACK;
        // The adapter is only created here in I. The null check below throws if it is used before
        // that.
        this.adapter = new InviteAdapter(diffCallback);
        M();
        invitesList.a0(new LinearLayoutManager(1));
        InviteAdapter adapter = this.adapter;
        if (adapter == null) {
            d5.i.i("adapter");
            throw null;
        }
        invitesList.Z(adapter);
        d5.i.b(progressBar);
        d5.i.b(emptyView);
        // The progress bar is shown before loading starts. The loading coroutine receives it and
        // the empty-text view.
        progressBar.setVisibility(0);
        m5.c0_2.m(androidx.lifecycle.r0_2.e(this), null, new LoadInvitesCoroutine(this, emptyView, progressBar, null), 3);
        // The create button gets the same progress bar and empty view. Mode 2 selects this action
        // in the shared listener class.
        floatingActionButton.setOnClickListener(new ButtonClickListener(this, progressBar, emptyView, 2));
    }
}
