/*
 * Click handler for two profile actions, selected by mode. Mode 0 opens the system VPN settings,
 * and any other value asks the user to confirm logout. The logout branch builds a dialog whose yes
 * button is a LogoutConfirmListener for the same fragment. Its no button has no listener, so
 * choosing no only closes the dialog.
 */
package app.serverlist;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import ru.podzamkom.android.R;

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
            // Some devices have no activity for ACTION_VPN_SETTINGS. startActivity then throws
            // ActivityNotFoundException, and a toast is shown instead of crashing.
            try {
                fragment.startActivity(new Intent(Settings.ACTION_VPN_SETTINGS));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(fragment.requireContext(), fragment.getString(R.string.profile_killswitch_fallback_toast), Toast.LENGTH_LONG).show();
            }
        } else {
            ProfileFragment fragment = owner;
            MaterialAlertDialogBuilder materialAlertDialogBuilder = new MaterialAlertDialogBuilder(fragment.requireContext());
            String confirmText = fragment.getString(R.string.profile_logout_confirm);
            materialAlertDialogBuilder.setMessage(confirmText);
            String yesText = fragment.getString(R.string.yes);
            LogoutConfirmListener logoutListener = new LogoutConfirmListener(fragment);
            materialAlertDialogBuilder.setPositiveButton(yesText, logoutListener);
            String noText = fragment.getString(R.string.no);
            materialAlertDialogBuilder.setNegativeButton(noText, null);
            materialAlertDialogBuilder.create().show();
        }
    }
}
