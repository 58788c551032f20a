/*
 * Stand-in for a minified WorkManager class: a one-off work request.
 */
package w1;

import java.util.Set;

import f2.p_2;

public class x_2 {
    public final Class<?> workerClass;
    public final p_2 spec;
    public final Set<String> tags;

    x_2(Class<?> workerClass, p_2 spec, Set<String> tags) {
        this.workerClass = workerClass;
        this.spec = spec;
        this.tags = tags;
    }
}
