/*
 * Confirms logout: the dialog's positive button starts RedirectToAuthTask in the hosting
 * MainActivity's lifecycle scope. If the fragment is not attached to a MainActivity, the click
 * does nothing.
 */
package app.serverlist;

import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwnerKt;

import app.auth.RedirectToAuthTask;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import org.amnezia.awg.activity.MainActivity;

public final class LogoutConfirmListener implements DialogInterface.OnClickListener {

    public final ProfileFragment owner;

    public LogoutConfirmListener(ProfileFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        FragmentActivity activity = owner.getActivity();
        MainActivity mainActivity = activity instanceof MainActivity ? (MainActivity) activity : null;
        if (mainActivity == null) return;
        // The activity's scope is used rather than the fragment's, so the task is not cancelled
        // when the profile fragment goes away.
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(mainActivity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new RedirectToAuthTask(mainActivity, null));
    }
}
