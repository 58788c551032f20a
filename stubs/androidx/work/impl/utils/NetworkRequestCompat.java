/*
 * Stand-in for WorkManager's NetworkRequestCompat: the network request a constraint may carry; none
 * here.
 */
package androidx.work.impl.utils;

public final class NetworkRequestCompat {
    public final Object request;

    public NetworkRequestCompat(Object request) {
        this.request = request;
    }
}
