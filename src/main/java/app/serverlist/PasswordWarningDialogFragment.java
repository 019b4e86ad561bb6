package app.serverlist;

import android.app.Dialog;
import android.os.BaseBundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import app.vpn.ui.ValueClickListener;
import com.google.android.material.button.MaterialButton;

import ru.podzamkom.android.R;

/**
 * Shows the password from the "password" argument, with copy and saved buttons.
 */
public final class PasswordWarningDialogFragment extends i1.n_2 {

    @Override
    public final Dialog T() {
        BaseBundle bundle;
        LayoutInflater inflater = J;
        // The inflater is created once and kept in J for later calls.
        if (inflater == null) {
            inflater = C(null);
            J = inflater;
        }
        View view = inflater.inflate(R.layout.dialog_password_warning, null);
        String password = "";
        // With no arguments or no such key, the password shown stays empty.
        if (this.f != null && (bundle = this.f) != null) {
            password = bundle.getString("password", "");
        }
        ((TextView) view.findViewById(R.id.password_text)).setText(password);
        ((MaterialButton) view.findViewById(R.id.copy_button)).setOnClickListener(new ValueClickListener(this, 1, password));
        ((MaterialButton) view.findViewById(R.id.saved_button)).setOnClickListener(new com.google.android.material.datepicker.o_2(3, this));
        g.f_2 dialogBuilder = new g.f_2(M(), R.style.ThemeOverlay_Material3_Dialog);
        g.b_2 alertParams = (g.b_2) dialogBuilder.c;
        alertParams.o = view;
        alertParams.k = false;
        return dialogBuilder.c();
    }

    @Override
    public final void G() {
        Window window;
        super.G();
        Dialog dialog = this.h0_3;
        if (dialog != null && (window = dialog.getWindow()) != null) {
            int i = m().getDisplayMetrics().widthPixels;
            // Width is 92% of the screen and height wraps the content (-2). For example, a 1080 px
            // display gives (int) 993.6 = 993 px.
            window.setLayout((int) (i * 0.92d), -2);
        }
    }
}
