/*
 * Holds the lock and the lazily created executor that c0_2 shares, plus three static helpers that
 * compute extent (c), offset (d) and range (e) from two boundary views. Each helper returns 0 when
 * layoutManager.v() or state.b() is 0 or when either view is null. Otherwise a non-smooth call
 * counts items, and a smooth call scales by the span from helper.e(startView) to
 * helper.b(endView).
 */
package q1;

import android.view.View;

import java.util.concurrent.ExecutorService;

public abstract class b_2 {
    public static ExecutorService b;
    public static final Object a = new Object();
    public static final c0.h c = new c0.h(2);

    public abstract boolean a(Object obj, Object obj2);

    public abstract boolean b(Object obj, Object obj2);

    public static int c(v0_2 state, e1.g_2 helper, View startView, View endView, m0_2 layoutManager, boolean smooth) {
        if (layoutManager.v() == 0 || state.b() == 0 || startView == null || endView == null) {
            return 0;
        }
        if (!smooth) {
            // Counts the F values spanned, inclusive, so views at 3 and 7 give 5.
            return Math.abs(m0_2.F(startView) - m0_2.F(endView)) + 1;
        }
        int extent = helper.b(endView) - helper.e(startView);
        return Math.min(helper.l(), extent);
    }

    public static int d(v0_2 state, e1.g_2 helper, View startView, View endView, m0_2 layoutManager, boolean smooth, boolean reverse) {
        if (layoutManager.v() == 0 || state.b() == 0 || startView == null || endView == null) {
            return 0;
        }
        int minPosition = Math.min(m0_2.F(startView), m0_2.F(endView));
        int maxPosition = Math.max(m0_2.F(startView), m0_2.F(endView));
        int itemsBefore;
        if (reverse) {
            // In reverse it counts the entries after the last view, so 20 entries with maxPosition
            // 7 give 12.
            itemsBefore = Math.max(0, state.b() - maxPosition - 1);
        } else {
            itemsBefore = Math.max(0, minPosition);
        }
        if (!smooth) {
            return itemsBefore;
        }
        return Math.round(itemsBefore
                * ((float) Math.abs(helper.b(endView) - helper.e(startView)) / (Math.abs(m0_2.F(startView) - m0_2.F(endView)) + 1))
                + (helper.k() - helper.e(startView)));
    }

    public static int e(v0_2 state, e1.g_2 helper, View startView, View endView, m0_2 layoutManager, boolean smooth) {
        if (layoutManager.v() == 0 || state.b() == 0 || startView == null || endView == null) {
            return 0;
        }
        if (!smooth) {
            return state.b();
        }
        // Multiplies the average span per item by the entry count and truncates toward zero, so a
        // span of 300 over 5 items with 20 entries gives 1200.
        return (int) ((float) (helper.b(endView) - helper.e(startView)) / (Math.abs(m0_2.F(startView) - m0_2.F(endView)) + 1) * state.b());
    }
}
