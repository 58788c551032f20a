/*
 * Stand-in for a minified kotlin-stdlib class: a read-only set from an iterable, handed on to
 * kotlin.collections.CollectionsKt.
 */
package z3;

import java.util.Set;

import kotlin.collections.CollectionsKt;

public final class i_2 {
    private i_2() {
    }

    public static <T> Set<T> W(Iterable<? extends T> items) {
        return CollectionsKt.toSet(items);
    }
}
