package app.serverlist;

import android.content.DialogInterface;

import app.auth.RedirectToAuthTask;
import org.amnezia.awg.activity.MainActivity;

/**
 * Logout confirmation that redirects the user to authentication.
 */
public final class LogoutConfirmListener implements DialogInterface.OnClickListener {

    public final ProfileFragment owner;

    public LogoutConfirmListener(ProfileFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        g.j_2 activity = owner.h();
        MainActivity activityM = activity instanceof MainActivity ? (MainActivity) activity : null;
        // Does nothing when the host is absent or is not a MainActivity.
        if (activityM == null) return;
        m5.c0_2.m(androidx.lifecycle.r0_2.e(activityM), null, new RedirectToAuthTask(activityM, null), 3);
    }
}
