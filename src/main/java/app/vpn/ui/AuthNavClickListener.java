package app.vpn.ui;

import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.serverlist.InviteCodeFragment;

import ru.podzamkom.android.R;

/**
 * Links between the sign-in screens in auth_container. Mode 2: the login screen's invite link
 * opens the invite-code screen on the back stack. Mode 3: the password dialog's «saved» button
 * closes the dialog. Modes 1 and 3 then pop the whole back stack, back to the login screen.
 */
public final class AuthNavClickListener implements View.OnClickListener {
    public final int mode;
    public final Object target;

    public AuthNavClickListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        FragmentManager fragmentManager = ((Fragment) target).getParentFragmentManager();
        if (mode == 2) {
            fragmentManager.beginTransaction()
                    .replace(R.id.auth_container, new InviteCodeFragment())
                    .addToBackStack(null)
                    .commit();
            return;
        }
        if (mode == 3) {
            ((DialogFragment) target).dismiss();
        }
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
}
