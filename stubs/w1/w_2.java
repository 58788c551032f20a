/*
 * Stand-in for a minified WorkManager class: the request builder. Kind 0 builds a one-off request,
 * kind 1 a periodic one; a tells that backoff criteria were set, c is the work spec, d the tags.
 */
package w1;

import java.util.LinkedHashSet;
import java.util.Set;

import f2.p_2;

public final class w_2 {
    private final int kind;
    private final Class<?> workerClass;
    public boolean a;
    public final p_2 c = new p_2();
    public final Set<String> d = new LinkedHashSet<>();

    public w_2(int kind, Class<?> workerClass) {
        this.kind = kind;
        this.workerClass = workerClass;
    }

    public final x_2 a() {
        return kind == 1 ? new b0_2(workerClass, c, d) : new x_2(workerClass, c, d);
    }
}
