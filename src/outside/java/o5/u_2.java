/*
 * Interface with two abstract methods, i taking one argument and c taking two.
 */
package o5;

public interface u_2 {
    Object i(Object value);
    Object c(r4.s_2 input, q5.g_2 target);
}
