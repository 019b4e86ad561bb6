package app.serverlist;

import android.content.DialogInterface;
import android.text.Editable;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;

/**
 * Dialog confirm handler that starts creating an invite from the typed code.
 */
public final class InviteSubmitListener implements DialogInterface.OnClickListener {
    public final TextInputEditText inviteInput;
    public final InvitesFragment viewModel;
    public final ProgressBar progressBar;
    public final TextView errorText;

    public InviteSubmitListener(TextInputEditText inviteInput, InvitesFragment viewModel,
                                ProgressBar progressBar, TextView errorText) {
        this.inviteInput = inviteInput;
        this.viewModel = viewModel;
        this.progressBar = progressBar;
        this.errorText = errorText;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Editable text = inviteInput.getText();
        String code;
        String strTrim;
        // A missing text, or any null step while converting and trimming, falls back to an empty
        // string, so the length check below covers every case.
        if (text == null || (code = text.toString()) == null || (strTrim = k5.l_2.e1(code).toString()) == null) {
            strTrim = "";
        }
        // Empty or whitespace-only input does nothing, and no error is shown.
        if (strTrim.length() > 0) {
            InvitesFragment inviteCode = this.viewModel;
            m5.c0_2.m(androidx.lifecycle.r0_2.e(inviteCode), null, new CreateInviteCoroutine(inviteCode, strTrim, this.progressBar, this.errorText, null), 3);
        }
    }
}
