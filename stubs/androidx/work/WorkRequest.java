/*
 * Stand-in for WorkManager's WorkRequest: a one-off work request, and its Builder. Builder kind 0
 * builds a one-off request, kind 1 a periodic one; backoffCriteriaSet tells that backoff criteria
 * were set.
 */
package androidx.work;

import androidx.work.impl.model.WorkSpec;

import java.util.LinkedHashSet;
import java.util.Set;

public class WorkRequest {
    public final Class<?> workerClass;
    public final WorkSpec workSpec;
    public final Set<String> tags;

    WorkRequest(Class<?> workerClass, WorkSpec workSpec, Set<String> tags) {
        this.workerClass = workerClass;
        this.workSpec = workSpec;
        this.tags = tags;
    }

    public static final class Builder {
        private final int kind;
        private final Class<?> workerClass;
        public boolean backoffCriteriaSet;
        public final WorkSpec workSpec = new WorkSpec();
        public final Set<String> tags = new LinkedHashSet<>();

        public Builder(int kind, Class<?> workerClass) {
            this.kind = kind;
            this.workerClass = workerClass;
        }

        public final WorkRequest build() {
            return kind == 1 ? new PeriodicWorkRequest(workerClass, workSpec, tags)
                    : new WorkRequest(workerClass, workSpec, tags);
        }
    }
}
