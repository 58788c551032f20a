/*
 * Stand-in for a minified WorkManager class: a periodic work request, run again each interval of
 * its spec.
 */
package w1;

import java.util.Set;

import f2.p_2;

public final class b0_2 extends x_2 {
    b0_2(Class<?> workerClass, p_2 spec, Set<String> tags) {
        super(workerClass, spec, tags);
    }
}
