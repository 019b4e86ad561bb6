package app.serverlist;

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
 * Login screen with username and password fields, plus a link handled by a shared listener.
 */
public final class LoginFragment extends i1.u_2 {

    @Override
    public final View z(LayoutInflater inflater, ViewGroup container) {
        d5.i.e(inflater, "inflater");
        View viewInflate = inflater.inflate(R.layout.fragment_login, container, false);
        d5.i.d(viewInflate, "inflate(...)");
        return viewInflate;
    }

    @Override
    public final void I(View view, Bundle savedInstanceState) {
        d5.i.e(view, "view");
        TextInputEditText usernameInput = view.findViewById(R.id.username_input);
        TextInputEditText passwordInput = view.findViewById(R.id.password_input);
        MaterialButton loginButton = view.findViewById(R.id.login_button);
        TextView errorText = view.findViewById(R.id.error_text);
        ProgressBar progress = view.findViewById(R.id.progress);
        TextView inviteLink = view.findViewById(R.id.invite_link);
        // The button and progress bar are passed in so the listener can disable and show them
        // during the request.
        loginButton.setOnClickListener(new FormSubmitListener(usernameInput, passwordInput, errorText, loginButton, progress, this));
        // Mode 2 selects this screen's link action. InviteCodeFragment passes 1 to the same
        // listener class.
        inviteLink.setOnClickListener(new com.google.android.material.datepicker.o_2(2, this));
    }
}
