/*
 * Stand-in for a minified WorkManager class: a request's constraints. The manager honours the
 * network type (2: a connected network); the other constraints are kept as given.
 */
package w1;

import java.util.Set;

import g2.g_2;

public final class d_2 {
    public final int networkType;

    public d_2(g_2 networkRequest, int networkType, boolean requiresCharging, boolean requiresDeviceIdle,
               boolean requiresBatteryNotLow, boolean requiresStorageNotLow, long triggerContentUpdateDelay,
               long triggerMaxContentDelay, Set<?> contentUriTriggers) {
        this.networkType = networkType;
    }
}
