/*
 * Layout-params type whose four constructors pass their arguments unchanged to n0_2 and add only
 * the field e.
 */
package q1;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public final class b1_2 extends n0_2 {
    /**
     * No constructor sets this field, so it stays null until it is assigned.
     */
    public e1_2 e;

    public b1_2(int width, int height) {
        super(width, height);
    }

    public b1_2(ViewGroup.MarginLayoutParams marginLayoutParams) {
        super(marginLayoutParams);
    }

    public b1_2(ViewGroup.LayoutParams layoutParams) {
        super(layoutParams);
    }

    public b1_2(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }
}
