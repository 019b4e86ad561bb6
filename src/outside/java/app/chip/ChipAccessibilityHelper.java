/*
 * Describes the chip's virtual accessibility children to the framework. Id 1 is the close icon: it
 * gets a spoken label built from the chip text, the icon's touch bounds, a close action and the
 * chip's enabled state. Every other id gets an empty label and one fixed shared rectangle.
 */
package app.chip;

import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityNodeInfo;

import com.google.android.material.chip.Chip;

import ru.podzamkom.android.R;

import accessibility.NodeAction;
import accessibility.NodeInfoCompat;

import explore.ExploreHelper;

import drawable.ChipIconDrawable;

public final class ChipAccessibilityHelper extends ExploreHelper {
    public final Chip chip;

    public ChipAccessibilityHelper(Chip chip, Chip view) {
        super(view);
        this.chip = chip;
    }

    @Override // explore.ExploreHelper
    public final void onPopulateNodeForVirtualView(int virtualViewId, NodeInfoCompat node) {
        AccessibilityNodeInfo info = node.info;
        if (virtualViewId == 1) {
            Chip chip = this.chip;
            CharSequence charSequenceText = chip.getText();
            // A null or empty text is swapped for "" so the format string always gets an argument,
            // and trim removes any surrounding whitespace from the result.
            if (TextUtils.isEmpty(charSequenceText)) {
                charSequenceText = "";
            }
            info.setContentDescription(chip.getContext().getString(R.string.mtrl_chip_close_icon_content_description, charSequenceText).trim());
            RectF rectF = chip.r;
            // The rectangle is reused, so it is cleared first: when the icon is missing or not a
            // ChipIconDrawable, the node gets empty bounds rather than stale ones.
            rectF.setEmpty();
            ChipState chipCloseIcon = chip.e;
            Drawable drawable = chipCloseIcon != null ? chipCloseIcon.closeIcon : null;
            if (drawable != null && (drawable instanceof ChipIconDrawable)) {
                ChipIconDrawable drawable2 = (ChipIconDrawable) drawable;
                // The node takes the close icon's touch bounds, so it can be found and touched.
                drawable2.getCloseIconTouchBounds(rectF);
            }
            Rect rect = chip.q;
            // The float bounds are truncated to ints, so 10.7 becomes 10.
            rect.set((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom);
            info.setBoundsInParent(rect);
            node.addAction(NodeAction.CLOSE);
            info.setEnabled(chip.isEnabled());
            return;
        }
        info.setContentDescription("");
        info.setBoundsInParent(Chip.t);
    }
}
