/*
 * Registration screen. It reads an invite code from the fragment arguments and wires the register
 * button to a FormSubmitListener in register mode. The listener gets the username field, error
 * text, button, progress bar and that code. The code is read once, when the view is created, so
 * the listener keeps that value.
 */
package app.serverlist;

import android.os.BaseBundle;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import kotlin.jvm.internal.Intrinsics;

import ru.podzamkom.android.R;

public final class RegisterFragment extends Fragment {

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        View view = inflater.inflate(R.layout.fragment_register, container, false);
        Intrinsics.checkNotNullExpressionValue(view, "inflate(...)");
        return view;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        BaseBundle bundle = getArguments();
        // No arguments and no invite_code key both give an empty code. The empty code is still
        // passed on, and nothing in this class checks it.
        String inviteCode = bundle != null ? bundle.getString("invite_code") : null;
        if (inviteCode == null) {
            inviteCode = "";
        }
        TextInputEditText usernameInput = view.findViewById(R.id.username_input);
        MaterialButton registerButton = view.findViewById(R.id.register_button);
        TextView errorText = view.findViewById(R.id.error_text);
        ProgressBar progress = view.findViewById(R.id.progress);
        // This constructor takes no password field, which sets register mode.
        registerButton.setOnClickListener(new FormSubmitListener(usernameInput, errorText, registerButton, progress, this, inviteCode));
    }
}
