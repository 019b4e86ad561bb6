/*
 * Keeps a reference to the c0_2 that creates and registers it.
 */
package q1;

public final class b0_2 {
    public final c0_2 a;

    public b0_2(c0_2 adapter) {
        this.a = adapter;
    }
}
