/*
 * Stand-in for WorkManager's PeriodicWorkRequest: run again each interval of its work spec.
 */
package androidx.work;

import androidx.work.impl.model.WorkSpec;

import java.util.Set;

public final class PeriodicWorkRequest extends WorkRequest {
    PeriodicWorkRequest(Class<?> workerClass, WorkSpec workSpec, Set<String> tags) {
        super(workerClass, workSpec, tags);
    }
}
