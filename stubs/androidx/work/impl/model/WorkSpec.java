/*
 * Stand-in for WorkManager's WorkSpec: the spec of a request. Durations are in ms; backoffPolicy 1
 * is exponential, any other linear.
 */
package androidx.work.impl.model;

import androidx.work.Constraints;

public final class WorkSpec {
    public static final String TAG = "WorkSpec";
    public long intervalDuration;
    public long flexDuration;
    public Constraints constraints;
    public int backoffPolicy = 1;
    public long backoffDelayDuration = 30000L;
}
