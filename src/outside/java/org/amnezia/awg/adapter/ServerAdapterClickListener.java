/*
 * One listener type serves three different buttons. kind picks the branch, and the three Object
 * slots are cast to different types in each branch, so callers must pass exactly the types that
 * branch expects or onClick throws ClassCastException. Kind 0 routes a server to the adapter's
 * connect or disconnect callback. Kind 1 checks an invite code and opens registration with it.
 * Every other kind opens the create-invite dialog.
 */
package org.amnezia.awg.adapter;

import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertController$AlertParams;
import androidx.fragment.app.BackStackRecord;
import androidx.fragment.app.FragmentManagerImpl;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;

import kotlin.ResultKt;
import kotlin.text.StringsKt__StringsKt;

import org.amnezia.awg.api.ServerInfo;
import org.amnezia.awg.fragment.InviteCodeFragment;
import org.amnezia.awg.fragment.InvitesFragment;
import org.amnezia.awg.fragment.InvitesFragment$$ExternalSyntheticLambda0;
import org.amnezia.awg.fragment.RegisterFragment;

import ru.podzamkom.android.R;

public final class ServerAdapterClickListener implements View.OnClickListener {
    /**
     * 0 and 1 select specific branches; any other value falls through to the invite-dialog branch.
     */
    public final int kind;
    /**
     * Holds the state, the code input or the invites fragment, depending on kind.
     */
    public final Object first;
    public final Object second;
    public final Object third;

    public ServerAdapterClickListener(int kind, Object first, Object second, Object third) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        Object obj = this.third;
        Object obj2 = this.second;
        Object obj3 = this.first;
        switch (this.kind) {
            case 0:
                ServerUiState serverUiState = (ServerUiState) obj3;
                ServerAdapter serverAdapter = (ServerAdapter) obj2;
                ServerInfo serverInfo = (ServerInfo) obj;
                // The connect-or-disconnect choice uses isConnected as captured when the row was
                // bound, not any state that arrived later.
                ResultKt.checkNotNullParameter(serverAdapter, "this$0");
                ResultKt.checkNotNullParameter(serverInfo, "$server");
                (serverUiState.isConnected ? serverAdapter.onDisconnect : serverAdapter.onConnect).invoke(serverInfo);
                return;
            case 1:
                TextInputEditText textInputEditText = (TextInputEditText) obj3;
                TextView textView = (TextView) obj2;
                InviteCodeFragment inviteCodeFragment = (InviteCodeFragment) obj;
                int inviteCodeClassInit = InviteCodeFragment.$r8$clinit;
                ResultKt.checkNotNullParameter(inviteCodeFragment, "this$0");
                Editable text = textInputEditText.getText();
                String rawText;
                String inviteCode;
                // Missing text collapses to an empty string, and trimming makes whitespace-only
                // input empty too, so both reach the error path below.
                if (text == null || (rawText = text.toString()) == null
                        || (inviteCode = StringsKt__StringsKt.trim(rawText).toString()) == null) {
                    inviteCode = "";
                }
                // On an empty code, the error text is shown and the method returns without
                // navigating.
                if (inviteCode.length() == 0) {
                    textView.setText("Введите ключ доступа");
                    textView.setVisibility(0);
                    return;
                }
                // Hides any error left visible by an earlier empty attempt.
                textView.setVisibility(8);
                RegisterFragment registerFragment = new RegisterFragment();
                Bundle bundle = new Bundle();
                // RegisterFragment receives the trimmed code under the "invite_code" argument key.
                bundle.putString("invite_code", inviteCode);
                registerFragment.setArguments(bundle);
                FragmentManagerImpl parentFragmentManager = inviteCodeFragment.getParentFragmentManager();
                BackStackRecord backStackRecord = new BackStackRecord(parentFragmentManager);
                backStackRecord.replace(R.id.auth_container, registerFragment);
                // Same check that addToBackStack(null) performs; a transaction that forbids the
                // back stack throws instead of being committed.
                if (!backStackRecord.mAllowAddToBackStack) {
                    throw new IllegalStateException("This FragmentTransaction is not allowed to be added to the back stack.");
                }
                backStackRecord.mAddToBackStack = true;
                backStackRecord.mName = null;
                // Passing false takes the same path as commit(), which does not permit state loss
                // after the fragment manager has saved its state.
                backStackRecord.commitInternal(false);
                return;
            default:
                InvitesFragment invitesFragment = (InvitesFragment) obj3;
                ProgressBar progressBar = (ProgressBar) obj2;
                TextView textView2 = (TextView) obj;
                int invitesClassInit = InvitesFragment.$r8$clinit;
                ResultKt.checkNotNullParameter(invitesFragment, "this$0");
                ResultKt.checkNotNull(progressBar);
                ResultKt.checkNotNull(textView2);
                // Reuses the fragment's cached inflater when one exists and otherwise obtains it
                // from the fragment.
                LayoutInflater layoutInflater = invitesFragment.mLayoutInflater;
                if (layoutInflater == null) {
                    layoutInflater = invitesFragment.performGetLayoutInflater();
                }
                // The root is null because the dialog supplies the parent when setView attaches
                // this view.
                View viewInflate = layoutInflater.inflate(R.layout.dialog_create_invite, null);
                TextInputEditText textInputEditText2 = (TextInputEditText) viewInflate.findViewById(R.id.name_input);
                MaterialAlertDialogBuilder materialAlertDialogBuilder = new MaterialAlertDialogBuilder(invitesFragment.requireContext());
                materialAlertDialogBuilder.setTitle(invitesFragment.getString(R.string.invite_create));
                materialAlertDialogBuilder.setView(viewInflate);
                String string = invitesFragment.getString(R.string.invite_create_button);
                InvitesFragment$$ExternalSyntheticLambda0 createListener = new InvitesFragment$$ExternalSyntheticLambda0(textInputEditText2, invitesFragment, progressBar, textView2);
                // Writing P's fields directly has the same effect as setPositiveButton. The
                // listener receives the name input, the fragment, the progress bar and the text
                // view.
                AlertController$AlertParams alertParams = (AlertController$AlertParams) materialAlertDialogBuilder.P;
                alertParams.mPositiveButtonText = string;
                alertParams.mPositiveButtonListener = createListener;
                String string2 = invitesFragment.getString(R.string.cancel);
                AlertController$AlertParams alertParams2 = (AlertController$AlertParams) materialAlertDialogBuilder.P;
                alertParams2.mNegativeButtonText = string2;
                // With no listener, Cancel only dismisses the dialog, which AlertDialog buttons do
                // by default.
                alertParams2.mNegativeButtonListener = null;
                // The dialog is built and shown at once; no reference to it is kept.
                materialAlertDialogBuilder.create().show();
                return;
        }
    }
}
