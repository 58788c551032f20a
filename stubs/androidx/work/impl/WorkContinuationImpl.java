/*
 * Stand-in for WorkManager's WorkContinuationImpl: a chain of requests to enqueue under a unique
 * name. With policy 2 unfinished work under the name is kept and the new requests are dropped; with
 * any other (the code passes 4) the new requests run after the unfinished work, or at once when
 * none is.
 */
package androidx.work.impl;

import androidx.work.WorkRequest;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public final class WorkContinuationImpl {
    private final WorkManagerImpl manager;
    private final String name;
    private final int policy;
    private final List<? extends WorkRequest> requests;

    public WorkContinuationImpl(WorkManagerImpl manager, String name, int policy, List<? extends WorkRequest> requests,
                                int parents) {
        this.manager = manager;
        this.name = name;
        this.policy = policy;
        this.requests = requests;
    }

    public final void enqueue() {
        synchronized (manager) {
            CompletableFuture<Void> current = manager.unique.get(name);
            boolean unfinished = current != null && !current.isDone();
            if (unfinished && policy == 2) {
                return;
            }
            CompletableFuture<Void> last = unfinished ? current : CompletableFuture.completedFuture(null);
            for (WorkRequest request : requests) {
                last = manager.start(request, last);
            }
            manager.unique.put(name, last);
        }
    }
}
