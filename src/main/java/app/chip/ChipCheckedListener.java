package app.chip;

import android.widget.CompoundButton;

import androidx.lifecycle.r0_2;

import com.google.android.material.chip.Chip;

import coroutines.CoroutineBuilders;

import app.serverlist.ProfileFragment;
import app.serverlist.AppStartCoroutine;

/**
 * One listener class serves two targets. Type 0 expects a Chip and any other type a
 * ProfileFragment, so a mismatched target fails the cast on the first toggle.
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
            case 0:
                Chip chip = (Chip) this.target;
                // With no delegate set, the change is dropped quietly.
                if (chip.h != null) {
                    chip.h.onCheckedChanged(buttonView, isChecked);
                    return;
                }
                return;
            default:
                ProfileFragment profileFragment = (ProfileFragment) this.target;
                // 3 marks the context and start arguments as defaulted
                CoroutineBuilders.launch(r0_2.e(profileFragment.getViewLifecycleOwner()), null, new AppStartCoroutine(isChecked, null), 3);
                return;
        }
    }
}
