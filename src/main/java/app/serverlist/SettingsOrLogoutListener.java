package app.serverlist;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import ru.podzamkom.android.R;

/**
 * Mode 0 opens the system VPN settings. Any other mode asks the user to confirm logout.
 */
public final class SettingsOrLogoutListener implements View.OnClickListener {

    public final int mode;
    public final ProfileFragment owner;

    public SettingsOrLogoutListener(ProfileFragment owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        if (mode == 0) {
            ProfileFragment fragment = owner;
            try {
                fragment.R(new Intent("android.settings.VPN_SETTINGS"));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(fragment.M(), fragment.n(R.string.profile_killswitch_fallback_toast), 1).show();
            }
        } else {
            ProfileFragment fragment = owner;
            g3.b_2 materialAlertDialogBuilder = new g3.b_2(fragment.M());
            String confirmText = fragment.n(R.string.profile_logout_confirm);
            g.b_2 alertParams = (g.b_2) materialAlertDialogBuilder.c;
            alertParams.f = confirmText;
            String yesText = fragment.n(R.string.yes);
            LogoutConfirmListener logoutListener = new LogoutConfirmListener(fragment);
            alertParams.g = yesText;
            alertParams.h = logoutListener;
            String noText = fragment.n(R.string.no);
            // Only the yes button has a listener that logs out. The negative button gets none
            // here.
            materialAlertDialogBuilder.g(noText);
            materialAlertDialogBuilder.c().show();
        }
    }
}
