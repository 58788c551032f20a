/*
 * Stand-in for a minified WorkManager class: a chain of requests to enqueue under a unique name.
 * With policy 2 unfinished work under the name is kept and the new requests are dropped; with any
 * other (the code passes 4) the new requests run after the unfinished work, or at once when none is.
 */
package x1;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import w1.x_2;

public final class n_2 {
    private final q_2 manager;
    private final String name;
    private final int policy;
    private final List<? extends x_2> requests;

    public n_2(q_2 manager, String name, int policy, List<? extends x_2> requests, int parents) {
        this.manager = manager;
        this.name = name;
        this.policy = policy;
        this.requests = requests;
    }

    public final void E() {
        synchronized (manager) {
            CompletableFuture<Void> current = manager.unique.get(name);
            boolean unfinished = current != null && !current.isDone();
            if (unfinished && policy == 2) {
                return;
            }
            CompletableFuture<Void> last = unfinished ? current : CompletableFuture.completedFuture(null);
            for (x_2 request : requests) {
                last = manager.start(request, last);
            }
            manager.unique.put(name, last);
        }
    }
}
