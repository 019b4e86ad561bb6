/*
 * Handles the end of an asynchronous font load for one of two targets, chosen by type. Type 0
 * expects a Chip: it sets the chip's text again, then re-measures and redraws the chip, and it
 * ignores failures. Any other type expects a FontTarget, which is marked loaded. Its listener is
 * then notified if listenerRef still returns one.
 */
package app.chip;

import android.graphics.Typeface;

import com.google.android.material.chip.Chip;

import text.FontLoadListener;
import text.FontTarget;

import callbacks.ResultUtils;

public final class ChipFontCallback extends ResultUtils {
    public final int type;
    public final Object target;

    public ChipFontCallback(int i, Object obj) {
        this.type = i;
        this.target = obj;
    }

    private final void ignoreFailure(int i) {}

    @Override // callbacks.ResultUtils
    public final void onFontRetrieved(Typeface typeface, boolean z) {
        switch (this.type) {
            case 0:
                Chip chip = (Chip) this.target;
                ChipState chipState = chip.e;
                // The stored custom text is used when hasCustomText is set; otherwise the chip's
                // own current text is set again.
                chip.setText(chipState.hasCustomText ? chipState.customText : chip.getText());
                chip.requestLayout();
                chip.invalidate();
                return;
            default:
                // When z is true, a success does nothing for this type, so only a false z marks
                // the target loaded.
                if (!z) {
                    FontTarget fontTarget = (FontTarget) this.target;
                    fontTarget.loaded = true;
                    text.FontLoadListener AbstractFontLoader = (text.FontLoadListener) fontTarget.listenerRef.get();
                    if (AbstractFontLoader != null) {
                        AbstractFontLoader.onFontLoaded();
                        return;
                    }
                    return;
                }
                return;
        }
    }

    @Override // callbacks.ResultUtils
    public final void onFontRetrievalFailed(int i) {
        switch (this.type) {
            case 0:
                return;
            default:
                FontTarget fontTarget = (FontTarget) this.target;
                // A failed load ends the same way as a success with z false: the target is marked
                // loaded and its listener is notified.
                fontTarget.loaded = true;
                text.FontLoadListener AbstractFontLoader = (text.FontLoadListener) fontTarget.listenerRef.get();
                if (AbstractFontLoader != null) {
                    AbstractFontLoader.onFontLoaded();
                    return;
                }
                return;
        }
    }
}
