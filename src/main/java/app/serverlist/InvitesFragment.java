/*
 * Lists invites in a RecyclerView. When the view is created it sets up the adapter, shows the
 * progress bar and starts LoadInvitesCoroutine, passing it the empty-text view and the progress
 * bar. The floating button gets a ButtonClickListener that also receives this fragment and both of
 * those views. The adapter field is public and is set only in onViewCreated.
 */
package app.serverlist;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwnerKt;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.vpn.ui.ButtonClickListener;
import app.vpn.ui.InviteAdapter;
import app.vpn.ui.ItemDiffCallback;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import ru.podzamkom.android.R;

public final class InvitesFragment extends Fragment {
    /**
     * Reachable from other classes through this public field. It stays null until onViewCreated
     * runs, and a new adapter replaces it each time the view is recreated.
     */
    public InviteAdapter adapter;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        View view = inflater.inflate(R.layout.fragment_invites, container, false);
        Intrinsics.checkNotNullExpressionValue(view, "inflate(...)");
        return view;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        RecyclerView invitesList = (RecyclerView) view.findViewById(R.id.invites_list);
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress);
        TextView emptyView = (TextView) view.findViewById(R.id.empty_text);
        FloatingActionButton floatingActionButton = (FloatingActionButton) view.findViewById(R.id.fab_create);
        ItemDiffCallback diffCallback = InviteAdapter.diffCallback;
        // The adapter is only created here. The null check below throws if it is used before
        // that.
        this.adapter = new InviteAdapter(diffCallback);
        // A layout manager must be set, or RecyclerView lays out no items. LinearLayoutManager
        // gives a vertical list by default.
        invitesList.setLayoutManager(new LinearLayoutManager(requireContext()));
        InviteAdapter adapter = this.adapter;
        if (adapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("adapter");
            throw null;
        }
        invitesList.setAdapter(adapter);
        // findViewById returns null if the layout lacks an id. These checks fail fast before the
        // views are used.
        Intrinsics.checkNotNull(progressBar);
        Intrinsics.checkNotNull(emptyView);
        progressBar.setVisibility(View.VISIBLE);
        LoadInvitesCoroutine task = new LoadInvitesCoroutine(this, emptyView, progressBar);
        // The load uses the fragment's lifecycle scope, not the view's, so it is tied to the
        // fragment rather than to this particular view instance.
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, completion) -> task.invoke(completion));
        floatingActionButton.setOnClickListener(new ButtonClickListener(this, progressBar, emptyView, 2));
    }
}
