/*
 * Dialog button handler that reads an invite code from a text field. If the code is not blank
 * after trimming, it starts CreateInviteCoroutine in the invites fragment's lifecycle scope with
 * the progress bar and error view. A blank entry does nothing and shows no message.
 */
package app.serverlist;

import android.content.DialogInterface;
import android.text.Editable;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.LifecycleOwnerKt;

import com.google.android.material.textfield.TextInputEditText;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

public final class InviteSubmitListener implements DialogInterface.OnClickListener {
    public final TextInputEditText inviteInput;
    public final InvitesFragment fragment;
    public final ProgressBar progressBar;
    public final TextView errorText;

    public InviteSubmitListener(TextInputEditText inviteInput, InvitesFragment fragment,
                                ProgressBar progressBar, TextView errorText) {
        this.inviteInput = inviteInput;
        this.fragment = fragment;
        this.progressBar = progressBar;
        this.errorText = errorText;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Editable text = inviteInput.getText();
        String code;
        String strTrim;
        // Null text and a string made only of whitespace both end up as the empty string, which
        // the check below skips.
        if (text == null || (code = text.toString()) == null || (strTrim = StringsKt.trim(code).toString()) == null) {
            strTrim = "";
        }
        // The which argument is ignored, so the handler acts the same for any dialog button it is
        // attached to.
        if (strTrim.length() > 0) {
            CreateInviteCoroutine task = new CreateInviteCoroutine(this.fragment, strTrim, this.progressBar, this.errorText);
            // Running in the fragment's lifecycle scope cancels the request if InvitesFragment is
            // destroyed before it finishes.
            BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this.fragment), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, completion) -> task.invoke(completion));
        }
    }
}
