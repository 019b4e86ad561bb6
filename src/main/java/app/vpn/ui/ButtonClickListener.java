/*
 * Routes a click to one of three actions chosen by kind, and reads the three untyped slots with
 * casts that match that kind. Kind 0 connects or disconnects a server row through the adapter's
 * two callbacks. Kind 1 trims an entered invite code and, if it is not blank, swaps in a
 * RegisterFragment that carries it under "invite_code". Any other kind opens a dialog whose
 * positive button passes a name field to an InviteSubmitListener.
 */
package app.vpn.ui;

import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;

import app.serverlist.InviteCodeFragment;
import app.serverlist.InviteSubmitListener;
import app.serverlist.InvitesFragment;
import app.serverlist.RegisterFragment;

import kotlin.text.StringsKt;

import org.amnezia.awg.api.ServerInfo;

import ru.podzamkom.android.R;

/**
 * One class serves several buttons, so each call site must pass objects whose types match the
 * casts in the branch its kind selects, or the click throws ClassCastException.
 */
public final class ButtonClickListener implements android.view.View.OnClickListener {
    public final int kind;
    /**
     * Kind 0 gets a ServerUiState, kind 1 the code input field, and any other kind the
     * InvitesFragment.
     */
    public final Object first;
    /**
     * Kind 0 gets the ServerAdapter, kind 1 the error TextView, and any other kind a ProgressBar.
     */
    public final Object second;
    /**
     * Kind 0 gets the ServerInfo to act on, kind 1 the InviteCodeFragment, and any other kind a
     * message TextView.
     */
    public final Object third;

    @Override // android.view.View.OnClickListener
    public final void onClick(android.view.View v) {
        switch (this.kind) {
            case 0: {
                ServerUiState state = (ServerUiState) this.first;
                ServerInfo server = (ServerInfo) this.third;
                // The state captured when the row was bound decides the action, so a click
                // reflects the row as last bound, not any later change.
                boolean connected = state.connected;
                ServerAdapter adapter = (ServerAdapter) this.second;
                // A connected server is disconnected, any other one is connected
                (connected ? adapter.disconnectAction : adapter.connectAction).invoke(server);
                return;
            }
            case 1: {
                Editable text = ((TextInputEditText) this.first).getText();
                String raw;
                String code;
                // A null Editable or null text falls back to an empty code, so missing input or
                // input of only spaces, such as "  ", takes the error branch.
                if (text == null || (raw = text.toString()) == null || (code = StringsKt.trim(raw).toString()) == null) {
                    code = "";
                }
                TextView errorText = (TextView) this.second;
                if (code.length() == 0) {
                    // Shows a fixed error message and reveals the error view, and nothing else
                    // happens.
                    errorText.setText("\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u043a\u043b\u044e\u0447 \u0434\u043e\u0441\u0442\u0443\u043f\u0430");
                    errorText.setVisibility(View.VISIBLE);
                } else {
                    // Hides any earlier error before the screen is replaced.
                    errorText.setVisibility(View.GONE);
                    Fragment fragment = new RegisterFragment();
                    Bundle args = new Bundle();
                    args.putString("invite_code", code);
                    fragment.setArguments(args);
                    FragmentManager fragmentManager = ((InviteCodeFragment) this.third).getParentFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.replace(R.id.auth_container, fragment);
                    // Adding to the back stack lets Back return to the invite-code screen.
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
                return;
            }
            default: {
                ProgressBar progressBar = (ProgressBar) this.second;
                TextView messageText = (TextView) this.third;
                InvitesFragment fragment = (InvitesFragment) this.first;
                LayoutInflater inflater = fragment.getLayoutInflater();
                // Inflated without a parent because the dialog becomes its container through
                // setView.
                View dialogView = inflater.inflate(R.layout.dialog_create_invite, null);
                TextInputEditText nameInput = dialogView.findViewById(R.id.name_input);
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(fragment.requireContext());
                String title = fragment.getString(R.string.invite_create);
                builder.setTitle(title);
                builder.setView(dialogView);
                String createText = fragment.getString(R.string.invite_create_button);
                InviteSubmitListener submitListener = new InviteSubmitListener(nameInput, fragment, progressBar, messageText);
                builder.setPositiveButton(createText, submitListener);
                // A null listener means Cancel only closes the dialog.
                builder.setNegativeButton(fragment.getString(R.string.cancel), null);
                builder.create().show();
                return;
            }
        }
    }

    public ButtonClickListener(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
