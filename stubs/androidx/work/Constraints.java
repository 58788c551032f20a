/*
 * Stand-in for WorkManager's Constraints. The manager honours the network type (2: a connected
 * network); the other constraints are kept as given.
 */
package androidx.work;

import androidx.work.impl.utils.NetworkRequestCompat;

import java.util.Set;

public final class Constraints {
    public final int networkType;

    public Constraints(NetworkRequestCompat networkRequest, int networkType, boolean requiresCharging,
                       boolean requiresDeviceIdle, boolean requiresBatteryNotLow, boolean requiresStorageNotLow,
                       long triggerContentUpdateDelay, long triggerMaxContentDelay, Set<?> contentUriTriggers) {
        this.networkType = networkType;
    }
}
