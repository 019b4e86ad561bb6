/*
 * Copies a sequence into a list in one pass. An empty sequence gives the shared EmptyList
 * instance, exactly one element goes through ResultKt.listOf, and two or more fill a new
 * ArrayList.
 */
package kotlin.sequences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.ResultKt;
import kotlin.collections.EmptyList;

public abstract class SequencesKt extends SequencesKt___SequencesJvmKt {
    public static List toList(Sequence sequence) {
        Iterator itIterator = sequence.iterator();
        if (itIterator.hasNext()) {
            Object next = itIterator.next();
            // A second element is checked for before any ArrayList is allocated, so a
            // single-element sequence skips the loop entirely.
            if (itIterator.hasNext()) {
                ArrayList arrayList = new ArrayList();
                // next already holds an unstored element on each pass, so it is added before
                // hasNext is tested; this keeps the first and last elements from being dropped.
                while (true) {
                    arrayList.add(next);
                    if (!itIterator.hasNext()) {
                        break;
                    }
                    next = itIterator.next();
                }
                return arrayList;
            }
            return ResultKt.listOf(next);
        }
        return EmptyList.INSTANCE;
    }
}
