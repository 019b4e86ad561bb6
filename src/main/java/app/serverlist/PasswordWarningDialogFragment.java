/*
 * Dialog that shows a password passed in the fragment arguments, along with copy and confirm
 * buttons. onCreateDialog builds an AlertDialog around a custom layout. onStart then resizes the
 * window, which can only happen once the dialog exists. The copy button gets a CopyClickListener
 * with the password, and the saved button gets an AuthNavClickListener with this fragment.
 */
package app.serverlist;

import android.app.Dialog;
import android.os.BaseBundle;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.vpn.ui.AuthNavClickListener;
import app.vpn.ui.CopyClickListener;
import com.google.android.material.button.MaterialButton;

import ru.podzamkom.android.R;

public final class PasswordWarningDialogFragment extends DialogFragment {

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        BaseBundle bundle;
        // The inflater is created once and kept by the fragment for later calls.
        LayoutInflater inflater = getLayoutInflater();
        // Passing null as the parent means layout params on the root of the dialog layout are
        // ignored, and the width is set in onStart instead.
        View view = inflater.inflate(R.layout.dialog_password_warning, null);
        String password = "";
        // A missing bundle or a missing key leaves the password empty, so the dialog still opens,
        // with blank text.
        if (getArguments() != null && (bundle = getArguments()) != null) {
            password = bundle.getString("password", "");
        }
        ((TextView) view.findViewById(R.id.password_text)).setText(password);
        ((MaterialButton) view.findViewById(R.id.copy_button)).setOnClickListener(new CopyClickListener(this, 1, password));
        ((MaterialButton) view.findViewById(R.id.saved_button)).setOnClickListener(new AuthNavClickListener(3, this));
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(requireContext(), R.style.ThemeOverlay_Material3_Dialog);
        dialogBuilder.setView(view);
        dialogBuilder.setCancelable(false);
        return dialogBuilder.create();
    }

    @Override
    public final void onStart() {
        Window window;
        super.onStart();
        Dialog dialog = getDialog();
        // getDialog or its window can be null, and the resize is then skipped.
        if (dialog != null && (window = dialog.getWindow()) != null) {
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            // Width is 92% of the screen and height wraps the content. For example, a 1080 px
            // display gives (int) 993.6 = 993 px.
            window.setLayout((int) (screenWidth * 0.92d), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
