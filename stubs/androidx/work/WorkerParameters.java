/*
 * Stand-in for WorkManager's WorkerParameters: what the manager hands a worker it creates; the
 * project's worker reads nothing from it.
 */
package androidx.work;

public final class WorkerParameters {
}
