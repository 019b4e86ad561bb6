package app.chip;

import android.widget.CompoundButton;

import androidx.lifecycle.LifecycleOwnerKt;

import com.google.android.material.chip.Chip;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import app.serverlist.ProfileFragment;
import app.serverlist.AppStartCoroutineKt;

/**
 * One listener class serves two targets. Type 0 expects a Chip and any other type a
 * ProfileFragment, so a mismatched target fails the cast on the first toggle.
 * Type 0 forwarded to the Chip's private listener, which the public Chip API does not expose, and
 * nothing builds it; the other type is the profile's split-tunnel switch.
 */
public final class ChipCheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final int type;
    public final Object target;

    public ChipCheckedListener(int i, Object obj) {
        this.type = i;
        this.target = obj;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (this.type) {
            default:
                ProfileFragment profileFragment = (ProfileFragment) this.target;
                // Stores the switch's state as the split-tunnelling setting.
                BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(profileFragment.getViewLifecycleOwner()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                        (scope, completion) -> AppStartCoroutineKt.appStartCoroutine(isChecked, completion));
                return;
        }
    }
}
