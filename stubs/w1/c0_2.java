/*
 * Stand-in for a minified kotlin-stdlib helper: a list of one element.
 */
package w1;

import java.util.Collections;
import java.util.List;

public final class c0_2 {
    private c0_2() {
    }

    public static <T> List<T> u(T element) {
        return Collections.singletonList(element);
    }
}
