/*
 * Holds one z1_2 and prints it inside WaiterEB(...) from toString.
 */
package o5;

import m5.z1_2;

public final class v_2 {
    public final z1_2 a;

    public v_2(z1_2 waiter) {
        this.a = waiter;
    }

    @Override
    public final String toString() {
        return "WaiterEB(" + this.a + ')';
    }
}
