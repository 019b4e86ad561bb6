/*
 * Login screen. It inflates its layout and passes the username and password fields, error text,
 * button and progress bar to a FormSubmitListener in login mode. The invite link goes to
 * AuthNavClickListener. Validation, the login request and the button and progress state are all
 * handled in FormSubmitListener, which receives this fragment for its lifecycle scope.
 */
package app.serverlist;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.vpn.ui.AuthNavClickListener;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import kotlin.jvm.internal.Intrinsics;

import ru.podzamkom.android.R;

public final class LoginFragment extends Fragment {

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        View viewInflate = inflater.inflate(R.layout.fragment_login, container, false);
        Intrinsics.checkNotNullExpressionValue(viewInflate, "inflate(...)");
        return viewInflate;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        // These lookups are not null-checked. A missing login_button or invite_link id throws at
        // the setOnClickListener calls below, while a missing field fails only later, when the
        // listener uses it.
        TextInputEditText usernameInput = view.findViewById(R.id.username_input);
        TextInputEditText passwordInput = view.findViewById(R.id.password_input);
        MaterialButton loginButton = view.findViewById(R.id.login_button);
        TextView errorText = view.findViewById(R.id.error_text);
        ProgressBar progress = view.findViewById(R.id.progress);
        TextView inviteLink = view.findViewById(R.id.invite_link);
        // The constructor that takes a password field selects login mode. RegisterFragment uses
        // the other constructor.
        loginButton.setOnClickListener(new FormSubmitListener(usernameInput, passwordInput, errorText, loginButton, progress, this));
        inviteLink.setOnClickListener(new AuthNavClickListener(2, this));
    }
}
