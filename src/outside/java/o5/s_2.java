/*
 * Forwards each call to a on to the wrapped delegate b with unchanged arguments.
 */
package o5;

import m5.z1_2;

public final class s_2 implements z1_2 {
    public final m5.k_2 b;

    public s_2(m5.k_2 delegate) {
        this.b = delegate;
    }

    @Override
    public final void a(r5.u_2 target, int i) {
        this.b.a(target, i);
    }
}
