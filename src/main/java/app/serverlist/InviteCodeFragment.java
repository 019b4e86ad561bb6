/*
 * Screen for entering an invite code. It inflates its layout and wires the continue button and the
 * login link to listener classes that are given this fragment. The continue listener also receives
 * the input field and the error text, so checking the code and showing any error happen there, not
 * in this class.
 */
package app.serverlist;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.vpn.ui.AuthNavClickListener;
import app.vpn.ui.ButtonClickListener;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import kotlin.jvm.internal.Intrinsics;

import ru.podzamkom.android.R;

public final class InviteCodeFragment extends Fragment {
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewInflate;
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        viewInflate = inflater.inflate(R.layout.fragment_invite_code, container, false);
        Intrinsics.checkNotNullExpressionValue(viewInflate, "inflate(...)");
        return viewInflate;
    }

    @Override
    public final void onViewCreated(final View view, final Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        final TextInputEditText inviteInput = (TextInputEditText) view.findViewById(R.id.invite_code_input);
        final MaterialButton continueButton = (MaterialButton) view.findViewById(R.id.continue_button);
        final TextView errorText = (TextView) view.findViewById(R.id.error_text);
        TextView loginLink = (TextView) view.findViewById(R.id.login_link);
        int i = 1;
        continueButton.setOnClickListener(new ButtonClickListener(inviteInput, errorText, this, i));
        loginLink.setOnClickListener(new AuthNavClickListener(i, this));
    }
}
