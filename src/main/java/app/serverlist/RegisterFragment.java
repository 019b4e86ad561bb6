package app.serverlist;

import android.os.BaseBundle;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import ru.podzamkom.android.R;

/**
 * Registration screen. The invite code comes from the fragment arguments under "invite_code".
 */
public final class RegisterFragment extends i1.u_2 {

    @Override
    public final View z(LayoutInflater inflater, ViewGroup container) {
        d5.i.e(inflater, "inflater");
        View view = inflater.inflate(R.layout.fragment_register, container, false);
        d5.i.d(view, "inflate(...)");
        return view;
    }

    @Override
    public final void I(View view, Bundle savedInstanceState) {
        d5.i.e(view, "view");
        BaseBundle bundle = this.f;
        String inviteCode = bundle != null ? bundle.getString("invite_code") : null;
        // With no arguments or no such key the code becomes empty, so the submit listener always
        // gets a non-null string.
        if (inviteCode == null) {
            inviteCode = "";
        }
        TextInputEditText usernameInput = view.findViewById(R.id.username_input);
        MaterialButton registerButton = view.findViewById(R.id.register_button);
        TextView errorText = view.findViewById(R.id.error_text);
        ProgressBar progress = view.findViewById(R.id.progress);
        // The username is read when the button is clicked, not here, so edits made after setup are
        // used.
        registerButton.setOnClickListener(new FormSubmitListener(usernameInput, errorText, registerButton, progress, this, inviteCode));
    }
}
