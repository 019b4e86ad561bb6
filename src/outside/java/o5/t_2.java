/*
 * Interface with three abstract methods; a receives a CancellationException as its cause.
 */
package o5;

import java.util.concurrent.CancellationException;

public interface t_2 {
    Object g();

    void a(CancellationException cause);

    Object d(q5.j_2 argument);
}
