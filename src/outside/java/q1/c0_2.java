/*
 * Base list adapter that keeps its items in a d_2, whose current read-only list f gives the item
 * count. The constructor creates one two-thread pool for all instances and builds d_2 from the
 * item callback and that pool. u submits a new list: it handles a null list or a first list at
 * once and sends any other pair to the pool as a c_2 task.
 */
package q1;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class c0_2 extends k.a_2 {
    public final d_2 c;

    public c0_2(b_2 itemCallback) {
        b0_2 observer = new b0_2(this);
        Object unusedStatic = d_2.h;
        a3.g_2 updateCallback = new a3.g_2(27, this);
        // The lock ensures that constructors racing on several threads create only one pool.
        synchronized (b_2.a) {
            if (b_2.b == null) {
                b_2.b = Executors.newFixedThreadPool(2);
            }
        }
        ExecutorService executor = b_2.b;
        n2.l_2 config = new n2.l_2();
        config.c = executor;
        config.d = itemCallback;
        this.c = new d_2(updateCallback, config);
        this.c.d.add(observer);
    }

    @Override // k.a_2
    public final int e() {
        return this.c.f.size();
    }

    public final void u(List list) {
        d_2 differ = this.c;
        int generation = ++differ.g;
        List previous = differ.e;
        // Submitting the same list object again returns early after raising the generation, so
        // changes made inside that list are not reported.
        if (list == previous) {
            return;
        }
        a3.g_2 updateCallback = differ.a;
        if (list == null) {
            int size = previous.size();
            differ.e = null;
            differ.f = Collections.emptyList();
            updateCallback.p(0, size);
            differ.a();
            return;
        }
        if (previous == null) {
            differ.e = list;
            differ.f = Collections.unmodifiableList(list);
            updateCallback.n(0, list.size());
            differ.a();
            return;
        }
        // Both lists are present: the difference is computed on the background executor
        ((ExecutorService) differ.b.c).execute(new c_2(differ, previous, list, generation));
    }
}
