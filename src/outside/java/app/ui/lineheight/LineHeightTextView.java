/*
 * Text view that applies a line height taken from a text appearance style whenever that appearance
 * is set. setTextAppearance reads the style's attributes, asks resolveLineHeight for the first
 * usable pixel size among two indices, and passes any non-negative result to App.setLineHeight.
 * The theme attribute textAppearanceLineHeightEnabled, true by default, can turn this off.
 */
package app.ui.lineheight;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;

import e2.App;

import g6.AuthCallbackBase;

import m.y0_2;

import ru.podzamkom.android.R;

public final class LineHeightTextView extends y0_2 {
    @Override
    public final void setTextAppearance(Context context, int resId) {
        super.setTextAppearance(context, resId);
        if (AuthCallbackBase.getBooleanAttr(context, R.attr.textAppearanceLineHeightEnabled, true)) {
            TypedArray attributes = context.getTheme().obtainStyledAttributes(resId, s2.Styleable.lineHeightTextView);
            // Index 1 is tried before index 2, and the second is read only when the first yields
            // no size.
            int lineHeight = resolveLineHeight(getContext(), attributes, 1, 2);
            attributes.recycle();
            // -1 means neither index held a size, so the view keeps its current line height.
            if (lineHeight >= 0) {
                App.setLineHeight(this, lineHeight);
            }
        }
    }

    /**
     * Returns the first non-negative pixel size among the given indices, in order, or -1 when none
     * has one or indices is empty.
     */
    public static int resolveLineHeight(Context context, TypedArray attributes, int... indices) {
        int height = -1;
        int i = 0;
        // The loop stops as soon as one index gives a size of 0 or more.
        while (i < indices.length && height < 0) {
            int index = indices[i];
            TypedValue value = new TypedValue();
            // A plain dimension unless the value refers to a theme attribute
            if (!attributes.getValue(index, value) || value.type != 2) {
                height = attributes.getDimensionPixelSize(index, -1);
            } else {
                Resources.Theme theme = context.getTheme();
                // 创建一个包含实际资源 ID 的数组
                int[] attrs = new int[]{value.data};
                // The referenced attribute is resolved against the current theme; if the theme
                // gives no dimension the result is -1 and the next index is tried.
                TypedArray styledAttributes = theme.obtainStyledAttributes(attrs);
                height = styledAttributes.getDimensionPixelSize(0, -1);
                styledAttributes.recycle();
            }
            i++;
        }
        return height;
    }

    public LineHeightTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
